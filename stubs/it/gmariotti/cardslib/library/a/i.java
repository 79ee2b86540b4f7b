/*
 * Stand-in for the card list library's card header, under the obfuscated name the app calls: a
 * title (A) and the layout CardViewNative inflates for it; a(View) binds the inflated layout.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {

    public String A;
    public final int layoutRes;

    public i(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void a(String title) {
        A = title;
    }

    public void a(View view) {
    }
}
