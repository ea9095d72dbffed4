// Stand-in for a renamed library class that no registry serves under this name: the encoder
// configuration that j hands to the encoder builder.
package com.google.android.datatransport.cct.f;

public final class b_2 {
    public static final b_2 a = new b_2();
}
