/*
 * Its single static avatar hook has an empty body, so the IAvatarSet and the drawable are left
 * untouched.
 */
package easeui.bindings;

import android.graphics.drawable.Drawable;

import com.hyphenate.easeui.modules.interfaces.IAvatarSet;

public final class AvatarSetNotifier {

    public static void setAvatarDrawable(IAvatarSet avatarSet, Drawable drawable) {
    }
}
