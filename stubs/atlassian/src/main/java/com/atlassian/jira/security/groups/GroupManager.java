/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Groups and their members, by name.
 */
public class GroupManager {

    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

    public void addUserToGroup(final ApplicationUser user, final Group group) {
        // A group unknown here is created on first add, whereas Jira throws
        // GroupNotFoundException.
        members.computeIfAbsent(group.getName(), name -> ConcurrentHashMap.newKeySet()).add(user.getName());
    }

    public Collection<Group> getAllGroups() {
        return members.keySet().stream().map(Group::new).collect(Collectors.toList());
    }

    public boolean isUserInGroup(final ApplicationUser user, final String group) {
        return user != null && members.getOrDefault(group, Set.of()).contains(user.getName());
    }
}
