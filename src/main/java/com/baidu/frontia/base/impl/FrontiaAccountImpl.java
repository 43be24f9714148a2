/*
 * Gives every account type an identity based on its id: two accounts are equal when their ids
 * match, and the hash comes from the id alone.
 */
package com.baidu.frontia.base.impl;

public abstract class FrontiaAccountImpl extends FrontiaObjectImpl implements IFrontiaAccountImpl {

    @Override
    public int hashCode() {
        int result = 0;

        String id = getId();
        if (id != null) {
            result = id.hashCode();
        } else {
            // A null id hashes like the string "null"; equals still tells the two apart, so this
            // costs only a hash collision.
            result = "null".hashCode();
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (o == null) {
            result = false;
        } else {
            if (this == o) {
                result = true;
            } else {
                if (o instanceof FrontiaAccountImpl) {
                    // Accounts are compared by id. This applies to any two
                    // FrontiaAccountImpl instances, whatever their subclass.
                    String id = getId();
                    String otherId = ((FrontiaAccountImpl) o).getId();
                    // Two null ids count as equal.
                    if (id == null ? otherId == null : id.equals(otherId)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }
}
