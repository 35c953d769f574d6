/*
 * Holds one revision with the field changes computed for it. RevisionReader builds each record
 * with a null revision and attaches the revision afterwards through setRevision.
 */
package br.com.ralronex.audit.domain;

import java.util.List;

public class RevisionRecord {
    private Revision revision;
    private List<Change> changes;

    public RevisionRecord(Revision revision, List<Change> changes) {
        this.revision = revision;
        this.changes = changes;
    }
    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }

    public Revision getRevision() {
        return revision;
    }

    public List<Change> getChanges() {
        return changes;
    }
}
