package org.galvivo.generated.facebook;

public final class R {

}
