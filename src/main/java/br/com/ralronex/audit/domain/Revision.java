/*
 * Contract for revision entities: EnversListener fills one through these setters, and
 * RevisionReader sets its RevisionType for each history row and reads it back.
 */
package br.com.ralronex.audit.domain;

import org.hibernate.envers.RevisionType;

public interface Revision {
    void setNumber(Long number);

    RevisionType getType();

    Long getRevisionNumber();

    String getRemoteIpAddress();

    void setRemoteIpAddress(String headerValueStr);

    void setActiveView(String headerValueStr);

    void setApplication(String headerValueStr);

    void setOpenedScreens(String headerValueStr);

    void setUserName(String userName);

    void setOsUser(String headerValueStr);

    void setType(RevisionType revisionType);
}
