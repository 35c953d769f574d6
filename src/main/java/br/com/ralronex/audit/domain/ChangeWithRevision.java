/*
 * Pairs one field change with the revision it was found in, giving one row per change.
 */
package br.com.ralronex.audit.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ChangeWithRevision {
    private Revision revision;
    private Change change;
}
