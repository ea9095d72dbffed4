// Stand-in for a renamed library class that no registry serves under this name: the value class
// behind the @AutoValue class j, holding its request list.
package com.google.android.datatransport.cct.f;

import java.util.List;

final class d_2 extends j {
    private final List<m> requests;

    d_2(List<m> requests) {
        this.requests = requests;
    }

    @Override
    public List<m> c() {
        return requests;
    }
}
