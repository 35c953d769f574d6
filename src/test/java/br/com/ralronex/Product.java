/*
 * Audited entity that the example and the tests revise. The tests show that notes never appear in
 * change lists, and that the supplier appears as supplier.id and supplier.name, without phone.
 */
package br.com.ralronex;

import br.com.ralronex.audit.reader.DiffRevisionIgnore;
import br.com.ralronex.audit.reader.DiffRevisionIgnoreProperties;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;

/**
 * Example audited entity, with a lazy association to a supplier.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Audited
public class Product {
    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private Integer quantity;

    @DiffRevisionIgnore
    private String notes;

    /**
     * Auditing the link to an unaudited class stores only the supplier's id in the revision; the
     * tests still see the supplier's name through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
    @DiffRevisionIgnoreProperties({"phone"})
    private Supplier supplier;
}
