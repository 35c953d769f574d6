/*
 * Reads Envers history for one entity id and turns it into per-revision lists of field changes.
 * Each findHistory checks that the class is audited, fetches that id's revisions newest first, and
 * passes the rows to parseObjectHistory. That method serializes each snapshot to JSON, flattens it
 * to path keys, and compares it with the next older snapshot. flattenChanges turns the records
 * into one row per change, and getRecordAtDate returns the entity as it stood at a date.
 */
package br.com.ralronex.audit.reader;

import br.com.ralronex.HibernateProxyUtils;
import br.com.ralronex.audit.domain.Change;
import br.com.ralronex.audit.domain.ChangeWithRevision;
import br.com.ralronex.audit.domain.Revision;
import br.com.ralronex.audit.domain.RevisionRecord;
import br.com.ralronex.core.rsql.RsqlUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.wnameless.json.flattener.JsonFlattener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class RevisionReader {
    /**
     * Each public method builds a fresh AuditReader from this EntityManager.
     */
    private final EntityManager entityManager;

    public RevisionReader(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Transactional
    public <S extends Serializable, T> List<RevisionRecord> findHistory(Class<T> clazz, S key) {
        AuditReader reader = AuditReaderFactory.get(entityManager);

        isAuditedClass(reader.isEntityClassAudited(clazz), clazz.getSimpleName());

        // With selectEntitiesOnly false, each row is [entity snapshot, revision entity,
        // RevisionType]; with selectDeletedEntities false, deletion revisions are left out.
        // Descending order is required because parseObjectHistory treats the next row as the older
        // state.
        List<Object[]> objectHistory = reader
                        .createQuery()
                        .forRevisionsOfEntity(clazz, Boolean.FALSE, Boolean.FALSE)
                        .add(AuditEntity.id().eq(key))
                        .addOrder(AuditEntity.revisionNumber().desc())
                        .getResultList();
        return parseObjectHistory(objectHistory);
    }

    /**
     * Builds the query through RsqlUtils.transformToAuditQuery from search and revisionClass, then
     * adds the same id filter and newest-first order. Rows must still be [entity, revision, type].
     * When the search drops revisions, each snapshot is compared with the next matching one rather
     * than its direct predecessor.
     */
    @Transactional
    public <S extends Serializable, T, R> List<RevisionRecord> findHistory(Class<T> clazz, Class<R> revisionClass,
                    S key, String search) {
        AuditReader reader = AuditReaderFactory.get(entityManager);

        isAuditedClass(reader.isEntityClassAudited(clazz), clazz.getSimpleName());

        AuditQuery query = RsqlUtils.transformToAuditQuery(entityManager, search, clazz, revisionClass)
                .add(AuditEntity.id().eq(key))
                .addOrder(AuditEntity.revisionNumber().desc());

        return parseObjectHistory(query.getResultList());
    }

    /**
     * Emits one ChangeWithRevision per change, paired with its record's revision and kept in input
     * order; records with no changes add nothing.
     */
    public List<ChangeWithRevision> flattenChanges(List<RevisionRecord> revisions) {
        return revisions
                        .stream()
                        .flatMap(
                                        historyEntry -> historyEntry
                                                        .getChanges()
                                                        .stream()
                                                        .map(change -> new ChangeWithRevision(
                                                                        historyEntry.getRevision(),
                                                                        change)))
                        .collect(Collectors.toList());
    }

    /**
     * Envers maps referenceDate to the revision in effect at that date and returns the entity
     * state at that revision.
     */
    @Transactional
    public <S extends Serializable, T> T getRecordAtDate(Class<T> clazz, S key, Date referenceDate) {
        AuditReader reader = AuditReaderFactory.get(entityManager);

        isAuditedClass(reader.isEntityClassAudited(clazz), clazz.getSimpleName());

        return reader.find(clazz, key, referenceDate);
    }

    @SneakyThrows
    private List<RevisionRecord> parseObjectHistory(List<Object[]> objectHistory) {
        // Mount revision list first
        List<Revision> revisions = new ArrayList<>();
        // diffs[i] holds the flattened JSON of row i's snapshot, and revisions[i] holds that row's
        // revision, so the two lists stay index-aligned.
        List<Map<String, Object>> diffs = new ArrayList<>();
        ObjectMapper mapper = objectMapperFactory();

        // Set type and revision
        for(Object[] objectRevision : objectHistory) {
            // The snapshot passes through HibernateProxyUtils.initializeProxys before
            // serialization; unproxy then gives the real revision object, so the cast and setType
            // act on it.
            Object entity = HibernateProxyUtils.initializeProxys(objectRevision[0], entityManager);
            Revision revision = (Revision) Hibernate.unproxy(objectRevision[1]);
            revision.setType((RevisionType) objectRevision[2]);
            revisions.add(revision);
            // Mount diff of objects here
            diffs.add(JsonFlattener.flattenAsMap(mapper.writeValueAsString(entity)));
        }

        List<RevisionRecord> revisionRecords = new ArrayList<>();
        // Rows are newest first, so index+1 is the older state. The last (oldest) row has nothing
        // to compare against, and each of its non-null fields is reported on its own.
        for(int index = 0; index < diffs.size(); index++) {
            List<Change> changes = new ArrayList<>();
            // Effectively final copy that the lambdas below need.
            int finalIndex = index;
            if(finalIndex + 1 < diffs.size()) {

                diffs.get(index)
                                .entrySet()
                                .stream()
                                .filter(e -> {
                                                // A key counts only when its newer value is non-null
                                                // and differs from the older one. A key that is null
                                                // or absent in the newer snapshot is skipped even if
                                                // the older snapshot had a value. Keys are flattened
                                                // paths such as address.city or items[0].name.
                                                if(e.getValue() != null) {
                                                    return !e
                                                                    .getValue()
                                                                    .equals(diffs
                                                                                    .get(finalIndex + 1)
                                                                                    .get(e.getKey()));
                                                }
                                                return false;
                                })
                                .forEach(entry -> {
                                                // A missing or null older value becomes the empty
                                                // string.
                                                Object valueBefore = diffs.get(finalIndex + 1).get(entry.getKey());
                                                Change change = new Change();
                                                change.setField(entry.getKey());
                                                change.setBefore(valueBefore != null ? valueBefore.toString() : "");
                                                change.setAfter(entry.getValue().toString());
                                                // Blank before gives Adicionado, otherwise blank
                                                // after gives Removido, otherwise Modificado; for
                                                // example "" to "5" is Adicionado, "a" to " " is
                                                // Removido, and "a" to "b" is Modificado.
                                                change.setType(
                                                                StringUtils.isBlank(change.getBefore())
                                                                                ? "Adicionado"
                                                                                : StringUtils
                                                                                                .isBlank(
                                                                                                                change
                                                                                                                                .getAfter())
                                                                                                                                                ? "Removido"
                                                                                                                                                : "Modificado");
                                                changes.add(change);
                                });

                // The revision stays null here and is attached by index after this loop.
                revisionRecords.add(new RevisionRecord(null, changes));
            } else {
                diffs.get(finalIndex)
                                .entrySet()
                                .forEach(entry -> {
                                                Change change = new Change();
                                                // before is never set in this branch;
                                                // StringUtils.isBlank treats null as blank.
                                                if(entry.getValue() != null) {
                                                    change.setField(entry.getKey());
                                                    change.setAfter(entry.getValue().toString());
                                                    change.setType(
                                                                    StringUtils.isBlank(change.getBefore())
                                                                                    ? "Adicionado"
                                                                                    : StringUtils
                                                                                                    .isBlank(
                                                                                                                    change
                                                                                                                                    .getAfter())
                                                                                                                                                    ? "Removido"
                                                                                                                                                    : "Modificado");
                                                    changes.add(change);
                                                }
                                });

                revisionRecords.add(new RevisionRecord(null, changes));
            }
        }

        // revisions and revisionRecords have the same length and order, so index i matches.
        for(int i = 0; i < revisions.size(); i++) {
            revisionRecords.get(i).setRevision(revisions.get(i));
        }

        return revisionRecords;

    }

    /**
     * Builds a new mapper on every call, so each parseObjectHistory run gets its own instance.
     */
    private ObjectMapper objectMapperFactory() {
        SimpleFilterProvider simpleFilterProvider = new SimpleFilterProvider();
        // A @JsonFilter id with no registered filter is ignored instead of failing serialization.
        simpleFilterProvider.setFailOnUnknownId(false);

        // Hibernate5 Module with forced lazy loading
        Hibernate5Module module = new Hibernate5Module();
        // FORCE_LAZY_LOADING initializes lazy associations while serializing, so their contents
        // enter the diff. This needs an open session, which the @Transactional callers provide.
        module.enable(Hibernate5Module.Feature.FORCE_LAZY_LOADING);
        // With USE_TRANSIENT_ANNOTATION disabled, JPA @Transient properties are still serialized
        // and therefore compared.
        module.disable(Hibernate5Module.Feature.USE_TRANSIENT_ANNOTATION);
        // Deal with LocalDate and LocalDateTime
        JavaTimeModule javaTimeModule = new JavaTimeModule();

        ObjectMapper mapper = new ObjectMapper();
        mapper.setFilterProvider(simpleFilterProvider);
        mapper.registerModule(module); // For Hibernate5
        mapper.registerModule(javaTimeModule); // For LocalDate and LocalDateTime
        mapper.registerModule(new Jdk8Module());
        // Dates are written as ISO text instead of epoch numbers, so flattened values read as
        // dates.
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // Replaces the default introspector, so the diff ignore annotations apply alongside the
        // standard Jackson ones.
        mapper.setAnnotationIntrospector(new DiffRevisionIgnoreAnnotationIntrospector());

        return mapper;
    }

    /**
     * Guards each public query by throwing IllegalArgumentException with the class's simple name
     * when Envers does not audit it.
     */
    private void isAuditedClass(boolean entityClassAudited, String className) {
        if(!entityClassAudited) {
            throw new IllegalArgumentException(String.format("A classe %s não é auditada.", className));
        }
    }

}
