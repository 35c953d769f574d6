/*
 * Extends Jackson's default introspector so that RevisionReader's diff mapper also honours
 * DiffRevisionIgnore and DiffRevisionIgnoreProperties. Properties skipped here never reach the
 * flattened JSON that is compared between revisions.
 */
package br.com.ralronex.audit.reader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class DiffRevisionIgnoreAnnotationIntrospector extends JacksonAnnotationIntrospector {
    @Override
    public JsonIgnoreProperties.Value findPropertyIgnorals(Annotated a) {
        JsonIgnoreProperties.Value superResult = super.findPropertyIgnorals(a);
        DiffRevisionIgnoreProperties diffRevisionIgnoreProperties = _findAnnotation(a,
                        DiffRevisionIgnoreProperties.class);

        // withMerge makes withOverrides combine the name sets rather than replace them; for
        // example, @JsonIgnoreProperties({"a"}) plus @DiffRevisionIgnoreProperties({"b"}) ignores
        // both a and b.
        if(diffRevisionIgnoreProperties != null) {
            JsonIgnoreProperties.Value
                            valuesFromDiffRevision = JsonIgnoreProperties.Value.empty().withMerge().withIgnored(
                                            diffRevisionIgnoreProperties.value());
            return superResult.withOverrides(valuesFromDiffRevision);
        } else {
            return superResult;
        }
    }

    @Override
    public boolean hasIgnoreMarker(final AnnotatedMember m) {
        // A member is dropped when a standard marker such as @JsonIgnore applies or when it
        // carries @DiffRevisionIgnore.
        return super.hasIgnoreMarker(m) || m.hasAnnotation(DiffRevisionIgnore.class);
    }
}
