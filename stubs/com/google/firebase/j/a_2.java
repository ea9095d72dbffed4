// Stand-in for a renamed library class that no registry serves under this name: the encoder that
// the builder com.google.firebase.j.h.d_2 builds. j calls no member of it.
package com.google.firebase.j;

public interface a_2 {
}
