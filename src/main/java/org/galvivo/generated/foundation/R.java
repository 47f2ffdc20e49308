package org.galvivo.generated.foundation;

public final class R {

    public static final class mipmap {
        public static final int ic_stat_notify = 0x7f0a0004;
    }
}
