/*
 * Holds, unchanged after construction, what one uploaded file needs: the name sent as filename,
 * the local File whose bytes are sent, the form field name, and the part's Content-Type value.
 * SocketHttpRequest reads all four.
 */
package com.norrozo.yuantai.utils;

import java.io.File;

/**
 * 上传的文件: one file part of a multipart request.
 */
public class FormFile {

    private final String fileName;
    private final File file;
    /**
     * Written as the part's name in Content-Disposition, separate from the filename the server
     * sees.
     */
    private final String parameterName;
    private final String contentType;

    public FormFile(String fileName, File file, String parameterName, String contentType) {
        this.fileName = fileName;
        this.file = file;
        this.parameterName = parameterName;
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getContentType() {
        return contentType;
    }
}
