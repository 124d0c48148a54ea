/*
 * Stand-in for Jira: a plain stand-in with the members this project calls.
 */
package com.atlassian.jira.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {

    private final List<Project> projects = new CopyOnWriteArrayList<>();

    public List<Project> getProjects() {
        return projects;
    }
}
