/*
 * Shared piece base: valid needs a non-null type and a value StringUtil.strictEmpty accepts; print
 * logs under the class name.
 */
package me.dorvenor.os.greenfit.processer.core.piece;

import me.dorvenor.os.greenfit.processer.util.StringUtil;

public abstract class AbstractPiece implements Piece {

    @Override
    public boolean valid() {
        return type() != null && !StringUtil.strictEmpty(value());
    }

    public void print(String msg) {
        System.out.println(getClass().getSimpleName() + " : " + msg);
    }

}
