/*
 * Stand-in for the card list library's card, under the obfuscated name the app calls: a card
 * knows the Context it was made with.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {

    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public Context m() {
        return context;
    }
}
