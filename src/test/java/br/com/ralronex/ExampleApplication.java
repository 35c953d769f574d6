/*
 * Spring Boot application used both as a runnable example and, through storeHistory, as the
 * fixture the tests share. main starts the context and records four revisions of one product. It
 * then prints the history, its flattened changes, a filtered history, and the product as it stood
 * at the date of the oldest listed revision.
 */
package br.com.ralronex;

import br.com.ralronex.audit.domain.RevisionDefault;
import br.com.ralronex.audit.domain.RevisionRecord;
import br.com.ralronex.audit.reader.RevisionReader;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Example: stores a product over a few transactions on H2 and prints what RevisionReader reads.
 */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        // Try-with-resources closes the context, which stops the application once printing ends.
        try(ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            RevisionReader reader = context.getBean(RevisionReader.class);
            Long id = storeHistory(context.getBean(TransactionTemplate.class), context.getBean(EntityManager.class));

            System.out.println("== findHistory");
            List<RevisionRecord> history = reader.findHistory(Product.class, id);
            history.forEach(record -> System.out.println(record.getRevision() + "\n    " + record.getChanges()));

            System.out.println("== flattenChanges");
            reader.flattenChanges(history).forEach(System.out::println);

            // Quantity reaches 20 in the second transaction, so the three newest revisions match
            // both conditions.
            System.out.println("== findHistory with search quantity=ge=20;userName==loggeduser");
            reader.findHistory(Product.class, RevisionDefault.class, id, "quantity=ge=20;userName==loggeduser")
                            .forEach(record -> System.out.println(record.getRevision() + "\n    " + record.getChanges()));

            // The history lists the newest revision first, so the last element is the creation;
            // the product printed has name Pen and quantity 10.
            Date date = ((RevisionDefault) history.get(history.size() - 1).getRevision()).getRevisionDate();
            Product product = reader.getRecordAtDate(Product.class, id, date);
            System.out.println("== getRecordAtDate " + date + ": name=" + product.getName() + ", quantity="
                            + product.getQuantity());
        }
    }

    /**
     * Creates a product, changes its quantity and notes, points it at another supplier and blanks its
     * name, each in a transaction of its own; returns the product's id.
     */
    public static Long storeHistory(TransactionTemplate transaction, EntityManager entityManager) {
        // Each block commits on its own, so Envers writes one revision per block: four in all,
        // with the first block returning the generated id.
        Long id = transaction.execute(status -> {
            Supplier supplier = new Supplier(null, "Acme", "1111");
            entityManager.persist(supplier);
            Product product = new Product(null, "Pen", 10, "first batch", supplier);
            entityManager.persist(product);
            return product.getId();
        });
        // find returns a managed entity inside the transaction, so the setters reach the database
        // at commit without an explicit merge.
        transaction.executeWithoutResult(status -> {
            Product product = entityManager.find(Product.class, id);
            product.setQuantity(20);
            product.setNotes("second batch");
        });
        // The new supplier is persisted before the product points at it; only the product's
        // revision records the switch.
        transaction.executeWithoutResult(status -> {
            Supplier supplier = new Supplier(null, "Globex", "2222");
            entityManager.persist(supplier);
            entityManager.find(Product.class, id).setSupplier(supplier);
        });
        // The tests show an empty name reported as a "Removido" change, not a modification.
        transaction.executeWithoutResult(status -> entityManager.find(Product.class, id).setName(""));
        return id;
    }
}
