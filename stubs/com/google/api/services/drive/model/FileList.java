/*
 * Stand-in for the Drive API v3 model class com.google.api.services.drive.model.FileList: not the
 * real library. The stand-in Drive returns every match in one page.
 */
package com.google.api.services.drive.model;

import java.util.List;

public final class FileList {
    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
