package br.com.ralronex.audit.domain;

import lombok.Data;

/**
 * One field change between two revisions, with its type: "Adicionado", "Modificado" or "Removido".
 */
@Data
public class Change {
    /**
     * Nested association values use a dotted path, as "supplier.name".
     */
    private String field;
    private String before;
    private String after;
    private String type;
}
