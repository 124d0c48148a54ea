/*
 * Stand-in for the Jenkins credentials plugin: a plain stand-in with the members this project calls.
 */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.ItemGroup;
import hudson.security.ACL;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The credentials stored in each item group (Jenkins itself or a folder).
 */
public final class CredentialsProvider {

    private static final Map<ItemGroup<?>, List<Credentials>> STORES = new ConcurrentHashMap<>();

    private CredentialsProvider() {
    }

    public static List<Credentials> getStore(final ItemGroup<?> group) {
        return STORES.computeIfAbsent(group, key -> new CopyOnWriteArrayList<>());
    }

    public static <C extends Credentials> List<C> lookupCredentials(final Class<C> type, final ItemGroup group,
                                                                    final ACL authentication,
                                                                    final List<DomainRequirement> requirements) {
        return getStore(group).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
