/*
 * Stand-in for the card list library's card header: a title and the layout CardViewNative
 * inflates for it; setupInnerViewElements binds the inflated layout.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

    public String mTitle;
    public final int layoutRes;

    public CardHeader(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setupInnerViewElements(View view) {
    }
}
