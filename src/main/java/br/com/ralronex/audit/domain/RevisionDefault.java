/*
 * Default Envers revision entity, stored in table revision. It keeps a sequence-generated number,
 * the user name and the revision timestamp, while the change type lives only in memory and the
 * other header setters discard their input.
 */
package br.com.ralronex.audit.domain;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;
import org.hibernate.envers.RevisionType;

@NoArgsConstructor
@Data
@Entity
@Table(name = "revision")
@RevisionEntity(EnversListener.class)
public class RevisionDefault implements Revision {
    /**
     * Numbers come from the database sequence seq_revision through Hibernate's
     * SequenceStyleGenerator, and Envers uses this column as the revision number.
     */
    @Id
    @RevisionNumber
    @GenericGenerator(
                name = "seq_revision",
                strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
                parameters = {
                                @Parameter(name = "sequence_name", value = "seq_revision")
                }
    )
    @GeneratedValue(generator = "seq_revision")
    @Column(name = "revisionnumber")
    private Long revisionNumber;

    @Column(name = "username")
    private String userName;

    /**
     * Envers fills this when it creates the revision.
     */
    @RevisionTimestamp()
    @Column(name = "revisiondate")
    private Date revisionDate;

    @Transient
    private RevisionType type;

    /**
     * Ignores its argument, so only the generator assigns revisionNumber.
     */
    @Override
    public void setNumber(Long number) {
        // do nothing
    }

    /**
     * This entity has no columns for these header values, so this and the following setters drop
     * them, and getRemoteIpAddress returns null.
     */
    @Override
    public void setRemoteIpAddress(String headerValueStr) {
        // do nothing
    }

    @Override
    public void setActiveView(String headerValueStr) {
        // do nothing

    }

    @Override
    public void setApplication(String headerValueStr) {
        // do nothing
    }

    @Override
    public void setOpenedScreens(String headerValueStr) {
        // do nothing
    }

    @Override
    public void setOsUser(String headerValueStr) {
        // do nothing

    }

    @Override
    public String getRemoteIpAddress() {
        return null; // do nothing
    }
}
