/*
 * Fills each new Envers revision with a fixed application name, a fixed user name and an empty
 * remote address.
 */
package br.com.ralronex.audit.domain;

import org.hibernate.envers.RevisionListener;

public class EnversListener implements RevisionListener {
    @Override
    public void newRevision(Object revisionEntity) {
        // The cast requires the configured revision entity to implement Revision.
        Revision revision = (Revision) revisionEntity;
        revision.setApplication("compras");
        revision.setUserName("loggeduser");
        revision.setRemoteIpAddress("");
    }
}
