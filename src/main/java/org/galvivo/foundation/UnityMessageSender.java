package org.galvivo.foundation;

import android.support.annotation.Nullable;

/**
 * A Java object linked to a Unity GameObject; the game hands it in.
 */
public interface UnityMessageSender {
    /**
     * Null while the sender is not linked to a GameObject.
     */
    @Nullable
    String getGameObjectName();
}
