package com.wellato.adapter.fileservice;

import org.apache.commons.vfs2.FileType;

/**
 * One entry of a folder listing, as returned by FileServiceAdapter#listAllFileEntities.
 */
public class FileEntity {

    private String name;
    private FileType type;
    private String lastUpdatedDate;
    // Only files get a size; it stays null for folders.
    private Long sizeInBytes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public String getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(String lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public Long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(Long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }
}
