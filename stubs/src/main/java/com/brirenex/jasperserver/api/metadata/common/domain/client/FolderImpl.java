package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;

/** Stand-in for the host server's FolderImpl (the server is not part of this program). The root folder has the name "" and the URI "/". */
public class FolderImpl extends ResourceImpl implements Folder {
    protected Class getImplementingItf() {
        return Folder.class;
    }

    public String getURIString() {
        return getParentFolder() == null && (getName() == null || getName().isEmpty()) ? "/" : super.getURIString();
    }
}
