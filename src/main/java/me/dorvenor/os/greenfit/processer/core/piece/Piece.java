/*
 * Contract for a piece: its type, its value, and validity.
 */
package me.dorvenor.os.greenfit.processer.core.piece;

import com.squareup.javapoet.TypeName;

public interface Piece {

    TypeName type();

    Object value();

    boolean valid();

}
