/*
 * Builds an Envers revision query for one entity class and, when a search string is given, parses
 * it with the RSQL parser and turns the tree into one audit criterion. toCriterion walks the tree
 * recursively: AND nodes become conjunctions, other logical nodes become disjunctions, and each
 * comparison becomes a property criterion. Each selector is looked up by reflection, first on the
 * revision class and then on the entity class. That field's declared type decides how the string
 * arguments are converted through a shared Jackson mapper.
 */
package br.com.ralronex.core.rsql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.LogicalNode;
import cz.jirutka.rsql.parser.ast.Node;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditCriterion;
import org.hibernate.envers.query.criteria.AuditProperty;
import org.hibernate.envers.query.criteria.ExtendableCriterion;

/**
 * Turns RSQL searches into Envers audit queries.
 */
public class RsqlUtils {
    /**
     * Shared by every argument conversion; the JavaTimeModule lets arguments convert to java.time
     * fields as well as to plain types.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * Starts a query over the revisions of clazz, filtered by search; selectors that name a field of
     * revisionClass compare the revision entity, any other the audited entity.
     */
    public static <T, R> AuditQuery transformToAuditQuery(EntityManager entityManager, String search,
                    Class<T> clazz, Class<R> revisionClass) {
        // The two false flags make each result row an array of entity, revision entity and
        // revision type, and leave out revisions where the entity was deleted.
        AuditQuery query = AuditReaderFactory
                        .get(entityManager)
                        .createQuery()
                        .forRevisionsOfEntity(clazz, Boolean.FALSE, Boolean.FALSE);
        // Null, empty or whitespace-only searches return the query unfiltered, so the whole
        // history comes back.
        if(StringUtils.isBlank(search)) {
            return query;
        }
        // A malformed search makes the parser throw RSQLParserException before any criterion is
        // added.
        return query.add(toCriterion(new RSQLParser().parse(search), clazz, revisionClass));
    }

    private static AuditCriterion toCriterion(Node node, Class<?> clazz, Class<?> revisionClass) {
        if(node instanceof LogicalNode) {
            // "a==1;b==2" is an AndNode and gives one conjunction of two criteria; any other
            // logical node, such as "a==1,b==2", gives a disjunction.
            ExtendableCriterion junction = node instanceof AndNode
                            ? AuditEntity.conjunction()
                            : AuditEntity.disjunction();
            ((LogicalNode) node).forEach(child -> junction.add(toCriterion(child, clazz, revisionClass)));
            // The junction is declared through ExtendableCriterion, so it is cast back to the
            // criterion type the caller adds.
            return (AuditCriterion) junction;
        }
        // Every node that is not logical is handled as a comparison.
        ComparisonNode comparison = (ComparisonNode) node;
        String selector = comparison.getSelector();
        // The true flag reaches non-public fields, and the search includes superclasses; because
        // the revision class is checked first, a name found in both classes compares the revision.
        Field revisionField = FieldUtils.getField(revisionClass, selector, true);
        AuditProperty<Object> property = revisionField != null
                        ? AuditEntity.revisionProperty(selector)
                        : AuditEntity.property(selector);
        // The type comes from the same class that chose the property, so arguments match the
        // compared column.
        Class<?> type = (revisionField != null ? revisionField : FieldUtils.getField(clazz, selector, true)).getType();
        // For example, "20" becomes Integer 20 for quantity, and "2000-01-01" becomes a date for
        // revisionDate.
        List<Object> values = comparison
                        .getArguments()
                        .stream()
                        .map(argument -> MAPPER.convertValue(argument, type))
                        .collect(Collectors.toList());

        // Single-value operators read only the first argument, while =in= and the default branch
        // use the whole list.
        switch(comparison.getOperator().getSymbol()) {
            case "==":
                return property.eq(values.get(0));
            case "!=":
                return property.ne(values.get(0));
            case "=lt=":
                return property.lt(values.get(0));
            case "=le=":
                return property.le(values.get(0));
            case "=gt=":
                return property.gt(values.get(0));
            case "=ge=":
                return property.ge(values.get(0));
            case "=in=":
                return property.in(values);
            default:
                // =out=, the last of the parser's default operators
                return AuditEntity.not(property.in(values));
        }
    }
}
