/* Stand-in for the image library's controller builder base. */
package com.facebook.drawee.controller;

public class AbstractDraweeControllerBuilder {

    /** What the app sets; nothing here reads it. */
    public boolean d;
}
