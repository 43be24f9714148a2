/*
 * Describes one file or directory as a set of metadata: local and remote paths, an MD5 string,
 * size, modification time and a directory flag, plus the ACL from the base object. The fields only
 * store what the setters give them, and equality and hashing combine all six with the base ACL
 * comparison.
 */
package com.baidu.frontia.base.impl;

import java.util.Date;

public class FrontiaFileImpl extends FrontiaObjectImpl {
    private String md5;
    private String remotePath;
    private String nativePath;
    private long size;
    private long modifyTime;
    private boolean dir;

    public FrontiaFileImpl() {
        super();

        // Strings start empty rather than null because equals and hashCode call methods on them
        // directly.
        dir = false;
        nativePath = "";
        remotePath = "";
        modifyTime = 0;
        md5 = "";
        size = 0;
    }

    public boolean isDir() {
        return dir;
    }

    public void setIsDir(boolean isDir) {
        dir = isDir;
    }

    public String getNativePath() {
        return nativePath;
    }

    public void setNativePath(String nativePath) {
        this.nativePath = nativePath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public Date getModifyTime() {
        // The stored value is taken as milliseconds since the epoch, the unit Date uses; a new
        // Date is built on each call, so callers cannot alter the field through it.
        return new Date(modifyTime);
    }

    public void setModifyTime(long lastMTime) {
        this.modifyTime = lastMTime;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public FrontiaFileImpl clone() {
        // The base clone copies every field and deep-copies the ACL, and the strings here are
        // immutable, so nothing further is needed.
        return (FrontiaFileImpl) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (super.equals(o)) {
            if (o instanceof FrontiaFileImpl) {
                FrontiaFileImpl file = (FrontiaFileImpl) o;

                if ((file.dir == dir)
                        && file.md5.equals(md5)
                        && (file.modifyTime == modifyTime)
                        && (file.nativePath.equals(nativePath))
                        && (file.remotePath.equals(remotePath))
                        && (file.size == size)) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();

        result = result * 31 + (dir ? 1 : 0);
        // Folds the 64-bit value into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = result * 31 + (int) (modifyTime ^ (modifyTime >>> 32));
        result = result * 31 + (int) (size ^ (size >>> 32));
        result = result * 31 + md5.hashCode();
        result = result * 31 + nativePath.hashCode();
        result = result * 31 + remotePath.hashCode();

        return result;
    }
}
