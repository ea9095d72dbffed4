// Stand-in for a renamed library class that no registry serves under this name: one logged
// request of the list that j holds. j calls no member of it.
package com.google.android.datatransport.cct.f;

public abstract class m {
}
