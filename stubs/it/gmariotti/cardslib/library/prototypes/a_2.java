/*
 * Stand-in for the card list library's card with a list, under the obfuscated names the app
 * calls: A() builds the card from its header a(), its init b() and its rows c(); CardViewNative
 * inflates d() for each row and binds it with a(row, view).
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {

    /** A row of the list. */
    public interface c {
    }

    /** Called with the row that was tapped. */
    public interface d {
        void a(c card);
    }

    /** A row of a parent card, with its click listener. */
    public static class a_3 implements c {

        public final b_2 parentCard;
        public d listener;

        public a_3(b_2 parentCard) {
            this.parentCard = parentCard;
        }

        public void a(d listener) {
            this.listener = listener;
        }
    }

    public i header;
    public List<c> rows;
    /** What a(boolean) sets; nothing here reads it. */
    public boolean option;

    public a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c> c();

    public abstract View a(c card, View view);

    public abstract int d();

    public void a(boolean option) {
        this.option = option;
    }

    public void A() {
        b();
        header = a();
        rows = c();
    }
}
