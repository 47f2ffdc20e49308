package org.galvivo.iap.googleplay;

public final class R
{
    public static final class string
    {
        public static final int app_name = 2131427359;
        public static final int cancel = 2131427360;
        public static final int no = 2131427388;
        public static final int ok = 2131427389;
        public static final int yes = 2131427392;
    }

    public static final class xml
    {
        public static final int shared_paths = 2131623936;
    }
}
