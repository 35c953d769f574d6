/*
 * Spring Boot tests that build the four-revision product history with
 * ExampleApplication.storeHistory and check what RevisionReader returns. They cover order,
 * revision metadata, per-field changes, ignored fields, flattening, point-in-time reads and the
 * refusal of an unaudited class. Each test commits a fresh product, so the assertions stay within
 * that product's own history. The describe helpers render changes as "field before after type"
 * strings.
 */
package br.com.ralronex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.audit.domain.Change;
import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.audit.domain.RevisionDefault;
import br.com.ralronex.audit.domain.RevisionRecord;
import br.com.ralronex.audit.reader.RevisionReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.envers.RevisionType;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class RevisionReaderTest {
    @Autowired
    private RevisionReader reader;

    @Autowired
    private TransactionTemplate transaction;

    @Autowired
    private EntityManager entityManager;

    @Test
    void findHistoryListsRevisionsNewestFirstWithTheirChanges() {
        Long id = ExampleApplication.storeHistory(transaction, entityManager);
        List<RevisionRecord> history = reader.findHistory(Product.class, id);

        // Index 0 is the blank name, 1 the supplier switch, 2 the quantity and notes change, and 3
        // the creation.
        assertEquals(4, history.size());
        // The empty after value leaves two spaces between "Pen" and "Removido".
        assertEquals(Arrays.asList("name Pen  Removido"), describe(history.get(0)));
        // The notes change in the same revision is ignored, leaving only quantity.
        assertEquals(Arrays.asList("quantity 10 20 Modificado"), describe(history.get(2)));
        // The creation lists these fields in this order; notes and supplier.phone are left out.
        assertEquals(Arrays.asList("id", "name", "quantity", "supplier.id", "supplier.name"),
                        history.get(3).getChanges().stream().map(Change::getField).collect(Collectors.toList()));
        assertTrue(history.get(3).getChanges().stream().allMatch(change -> change.getType().equals("Adicionado")));
        for(int index = 0; index < history.size(); index++) {
            RevisionDefault revision = (RevisionDefault) history.get(index).getRevision();
            // Only the oldest revision is an ADD; each later one is a MOD.
            assertEquals(index == 3 ? RevisionType.ADD : RevisionType.MOD, revision.getType());
            assertEquals("loggeduser", revision.getUserName());
            assertTrue(revision.getRevisionDate().getTime() > 0);
            if(index > 0) {
                // Strictly falling revision numbers prove the list is newest first.
                assertTrue(revision.getRevisionNumber() < history.get(index - 1).getRevision().getRevisionNumber());
            }
        }
    }

    @Test
    void lazyAssociationShowsItsNestedValues() {
        Long id = ExampleApplication.storeHistory(transaction, entityManager);
        // Index 1 is the revision that switched suppliers.
        List<Change> changes = reader.findHistory(Product.class, id).get(1).getChanges();

        // Ids are generated, so the test only checks that they differ.
        assertEquals("supplier.id", changes.get(0).getField());
        assertNotEquals(changes.get(0).getBefore(), changes.get(0).getAfter());
        assertEquals("supplier.name Acme Globex Modificado", describe(changes.get(1)));
        // Exactly two changes, because supplier.phone is ignored.
        assertEquals(2, changes.size());
    }

    @Test
    void ignoredFieldsNeverShowInTheChanges() {
        Long id = ExampleApplication.storeHistory(transaction, entityManager);
        List<String> fields = reader
                        .flattenChanges(reader.findHistory(Product.class, id))
                        .stream()
                        .map(change -> change.getChange().getField())
                        .collect(Collectors.toList());

        assertTrue(fields.contains("supplier.name"));
        assertFalse(fields.contains("notes"));
        assertFalse(fields.contains("supplier.phone"));
    }

    @Test
    void flattenChangesPairsEachChangeWithItsRevisionInOrder() {
        List<RevisionRecord> history = reader.findHistory(Product.class,
                        ExampleApplication.storeHistory(transaction, entityManager));
        List<ChangeWithRevision> expected = new ArrayList<>();
        history.forEach(record -> record.getChanges()
                        .forEach(change -> expected.add(new ChangeWithRevision(record.getRevision(), change))));

        // 1 + 2 + 1 + 5 changes across the four revisions give 9.
        assertEquals(9, expected.size());
        assertEquals(expected, reader.flattenChanges(history));
    }

    @Test
    void getRecordAtDateReturnsTheValuesOfThatRevision() throws InterruptedException {
        Long id = ExampleApplication.storeHistory(transaction, entityManager);
        // Index 0 is the newest revision: blank name, quantity 20.
        Date date = ((RevisionDefault) reader.findHistory(Product.class, id).get(0).getRevision()).getRevisionDate();
        // The pause gives the next revision a timestamp strictly later than date.
        Thread.sleep(10);
        transaction.executeWithoutResult(status -> entityManager.find(Product.class, id).setName("Later"));

        Product product = reader.getRecordAtDate(Product.class, id, date);
        // The later "Later" name falls after date, so the empty name from the chosen revision is
        // returned.
        assertEquals("", product.getName());
        assertEquals(20, product.getQuantity());
    }

    @Test
    void classNotAuditedIsRefused() {
        // All three entry points refuse the unaudited class with the same message.
        String message = "A classe Supplier não é auditada.";
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                        () -> reader.findHistory(Supplier.class, 1L)).getMessage());
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                        () -> reader.findHistory(Supplier.class, RevisionDefault.class, 1L, "")).getMessage());
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                        () -> reader.getRecordAtDate(Supplier.class, 1L, new Date())).getMessage());
    }

    static List<String> describe(RevisionRecord record) {
        return record.getChanges().stream().map(RevisionReaderTest::describe).collect(Collectors.toList());
    }

    static String describe(Change change) {
        return change.getField() + " " + change.getBefore() + " " + change.getAfter() + " " + change.getType();
    }
}
