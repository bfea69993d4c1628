/*
 * Stand-in for the Drive API v3 model class com.google.api.services.drive.model.File: not the
 * real library. The metadata fields that the stand-in Drive keeps: id, name, mimeType, parents,
 * createdTime and size (bytes of content; null for a folder or a file without content).
 */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

public final class File {
    private String id;
    private String name;
    private String mimeType;
    private List<String> parents;
    private DateTime createdTime;
    private Long size;

    public String getId() {
        return id;
    }

    public File setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public List<String> getParents() {
        return parents;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public DateTime getCreatedTime() {
        return createdTime;
    }

    public File setCreatedTime(DateTime createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public File setSize(Long size) {
        this.size = size;
        return this;
    }
}
