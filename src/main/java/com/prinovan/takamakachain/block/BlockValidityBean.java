package com.prinovan.takamakachain.block;

/**
 * The outcome of making or loading a block: valid or not, the reason, and the block.
 */
public class BlockValidityBean {

    private boolean valid;
    private String error;
    private BlockBox blockBox;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public BlockBox getBlockBox() {
        return blockBox;
    }

    public void setBlockBox(BlockBox blockBox) {
        this.blockBox = blockBox;
    }
}
