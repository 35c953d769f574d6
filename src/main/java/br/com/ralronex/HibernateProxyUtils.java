package br.com.ralronex;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

/**
 * Unwraps Hibernate proxies so that entities serialize with their lazy associations loaded.
 */
public class HibernateProxyUtils {
    /**
     * Returns the entity itself, not a proxy, with each of its associations initialized.
     */
    public static Object initializeProxys(Object entity, EntityManager entityManager) {
        // Unproxy first: a proxy's class is a generated subclass, so the persister lookup below
        // needs the real entity class.
        Object unproxied = Hibernate.unproxy(entity);
        EntityPersister persister = entityManager
                        .unwrap(SessionImplementor.class)
                        .getFactory()
                        .getMetamodel()
                        .entityPersister(unproxied.getClass());
        Type[] types = persister.getPropertyTypes();
        for(int index = 0; index < types.length; index++) {
            if(types[index].isAssociationType()) {
                // Only direct associations are initialized; associations of those associations
                // stay lazy.
                Hibernate.initialize(persister.getPropertyValue(unproxied, index));
            }
        }
        return unproxied;
    }
}
