/*
 * Stand-in for the Jenkins credentials plugin: a plain stand-in with the members this project calls.
 */
package com.cloudbees.plugins.credentials.domains;

/**
 * What a credential must be good for, such as a URL.
 */
public class DomainRequirement {
}
