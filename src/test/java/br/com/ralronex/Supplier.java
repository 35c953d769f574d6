/*
 * Plain JPA entity that Envers does not audit; Product links to it, and the tests use it to check
 * that RevisionReader refuses unaudited classes.
 */
package br.com.ralronex;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Example entity that Envers does not audit.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
public class Supplier {
    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String phone;
}
