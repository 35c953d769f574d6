/*
 * Tests RSQL search through RevisionReader's filtered findHistory by comparing the revision
 * numbers returned with the full history of a product stored before each test. Because all is
 * newest first, all.get(0) is the blank-name revision and all.get(3) the creation. Each expected
 * result is written as picks or sublists of it.
 */
package br.com.ralronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.audit.domain.RevisionDefault;
import br.com.ralronex.audit.domain.RevisionRecord;
import br.com.ralronex.audit.reader.RevisionReader;

import cz.jirutka.rsql.parser.RSQLParserException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class RsqlUtilsTest {
    @Autowired
    private RevisionReader reader;

    @Autowired
    private TransactionTemplate transaction;

    @Autowired
    private EntityManager entityManager;

    private Long id;

    /**
     * Revision numbers of the whole history, newest first.
     */
    private List<Long> all;

    /**
     * Runs before every test, so each test searches a fresh product's four revisions.
     */
    @BeforeEach
    void storeHistory() {
        id = ExampleApplication.storeHistory(transaction, entityManager);
        all = numbers(reader.findHistory(Product.class, id));
    }

    @Test
    void searchOnEntityAndRevisionFieldsKeepsTheMatchingRevisions() {
        List<RevisionRecord> history = reader.findHistory(Product.class, RevisionDefault.class, id,
                        "quantity==20;userName==loggeduser");

        // Quantity is 20 in the three newest revisions, and all of them share the user name.
        assertEquals(all.subList(0, 3), numbers(history));
        assertEquals(Arrays.asList("name Pen  Removido"), RevisionReaderTest.describe(history.get(0)));
        // The oldest matching revision has no earlier match before it, so its fields show as added
        // from null.
        assertTrue(RevisionReaderTest.describe(history.get(2)).contains("quantity null 20 Adicionado"));
        // No revision belongs to another user, so the AND matches nothing.
        assertEquals(Collections.emptyList(), search("quantity==20;userName==other"));
    }

    @Test
    void searchOperators() {
        // The comma is OR: the creation has quantity 10, and the quoted '' matches the newest
        // revision's empty name.
        assertEquals(Arrays.asList(all.get(0), all.get(3)), search("quantity==10,name==''"));
        // The name was Pen in every revision except the newest.
        assertEquals(all.subList(1, 4), search("name=in=(Pen,Pencil)"));
        // Only the newest revision has a name outside the list.
        assertEquals(all.subList(0, 1), search("name=out=(Pen,Pencil)"));
        // Only the two newest revision numbers are above the third's.
        assertEquals(all.subList(0, 2), search("revisionNumber=gt=" + all.get(2)));
        // Only the creation had a quantity below 20.
        assertEquals(all.subList(3, 4), search("quantity=lt=20"));
        // The string converts to a date before every revision, so ge keeps all of them and lt
        // none.
        assertEquals(all, search("revisionDate=ge=2000-01-01"));
        assertEquals(Collections.emptyList(), search("revisionDate=lt=2000-01-01"));
    }

    @Test
    void blankSearchGivesTheWholeHistoryAndMalformedOneThrows() {
        // Whitespace-only search counts as blank.
        assertEquals(all, search(" "));
        // The missing argument after == makes the search malformed.
        assertThrows(RSQLParserException.class, () -> search("name=="));
    }

    private List<Long> search(String search) {
        return numbers(reader.findHistory(Product.class, RevisionDefault.class, id, search));
    }

    private static List<Long> numbers(List<RevisionRecord> history) {
        return history.stream().map(record -> record.getRevision().getRevisionNumber()).collect(Collectors.toList());
    }
}
