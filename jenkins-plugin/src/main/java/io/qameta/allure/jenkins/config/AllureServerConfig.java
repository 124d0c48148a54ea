/*
 * Holds the connection and tuning settings for one Allure server, plus the descriptor that fills,
 * checks and verifies those settings in the Jenkins form. Stapler creates the object with the
 * empty constructor and fills it through the @DataBoundSetter methods. Optional settings stay null
 * until set, and their getters supply defaults on read. The API token is never bound from the
 * form: it is resolved from a string credential by id, with the global store searched before
 * folder stores, and is cached in the token field by lookupToken, withCredentials or setToken
 * before a client is built from the config.
 */
package io.qameta.allure.jenkins.config;

import com.ixriza.client.ServerClient;
import com.ixriza.client.dto.Account;
import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.model.ItemGroup;
import hudson.security.ACL;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import io.qameta.allure.jenkins.util.AllureServerUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import jenkins.model.Jenkins;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.interceptor.RequirePOST;

public class AllureServerConfig extends AbstractDescribableImpl<AllureServerConfig> implements Serializable {

    private String id;
    private String endpoint;
    private String token;
    private String credentialsId;
    /**
     * The Boolean and Integer settings below stay null when not configured, so an explicit value
     * and a missing one remain distinct; each getter turns null into its default only when read.
     */
    private Boolean enableSslValidation;
    private Boolean enabled;
    private Integer threadsCount;
    private Integer batchSize;
    private Integer maxDepth;
    private Integer processInterval;
    private Integer indexInterval;
    private Integer delayInterval;
    private Integer delayBeforeUploadFinish;

    @DataBoundConstructor
    public AllureServerConfig() {
    }

    public String getId() {
        return id;
    }

    @DataBoundSetter
    public void setId(@CheckForNull final String id) {
        this.id = id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @DataBoundSetter
    public void setEndpoint(@CheckForNull final String endpoint) {
        this.endpoint = endpoint;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(@CheckForNull final String credentialsId) {
        this.credentialsId = credentialsId;
    }

    /**
     * An unset flag counts as enabled, so a saved config without this field is active.
     */
    public boolean isEnabled() {
        return Optional.ofNullable(enabled)
                .orElse(true);
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Unset means validation is on (true), the same default that isEnabled applies.
     */
    public Boolean getEnableSslValidation() {
        return Optional.ofNullable(enableSslValidation)
                .orElse(true);
    }

    @DataBoundSetter
    public void setEnableSslValidation(final Boolean enableSslValidation) {
        this.enableSslValidation = enableSslValidation;
    }

    @DataBoundSetter
    public void setEnabled(@CheckForNull final Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Unset gives 2 threads; the getters below follow the same pattern with defaults of 25 for
     * batchSize, 1 for maxDepth, 2 for processInterval, 1 for indexInterval, 2 for delayInterval
     * and 10 for delayBeforeUploadFinish.
     */
    public Integer getThreadsCount() {
        return Optional.ofNullable(threadsCount)
                .orElse(2);
    }

    @DataBoundSetter
    public void setThreadsCount(@CheckForNull final Integer threadsCount) {
        this.threadsCount = threadsCount;
    }

    public Integer getBatchSize() {
        return Optional.ofNullable(batchSize)
                .orElse(25);
    }

    @DataBoundSetter
    public void setBatchSize(@CheckForNull final Integer batchSize) {
        this.batchSize = batchSize;
    }

    public Integer getMaxDepth() {
        return Optional.ofNullable(maxDepth)
                .orElse(1);
    }

    @DataBoundSetter
    public void setMaxDepth(@CheckForNull final Integer maxDepth) {
        this.maxDepth = maxDepth;
    }

    public Integer getProcessInterval() {
        return Optional.ofNullable(processInterval)
                .orElse(2);
    }

    @DataBoundSetter
    public void setProcessInterval(@CheckForNull final Integer processInterval) {
        this.processInterval = processInterval;
    }

    public Integer getIndexInterval() {
        return Optional.ofNullable(indexInterval)
                .orElse(1);
    }

    @DataBoundSetter
    public void setIndexInterval(@CheckForNull final Integer indexInterval) {
        this.indexInterval = indexInterval;
    }

    public Integer getDelayInterval() {
        return Optional.ofNullable(delayInterval)
                .orElse(2);
    }

    @DataBoundSetter
    public void setDelayInterval(@CheckForNull final Integer delayInterval) {
        this.delayInterval = delayInterval;
    }

    public Integer getDelayBeforeUploadFinish() {
        return Optional.ofNullable(delayBeforeUploadFinish)
                .orElse(10);
    }

    @DataBoundSetter
    public void setDelayBeforeUploadFinish(@CheckForNull final Integer delayBeforeUploadFinish) {
        this.delayBeforeUploadFinish = delayBeforeUploadFinish;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Always overwrites token from the stored credentialsId, so a missing or unmatched credential
     * leaves the token null; returns this so the call can be chained.
     */
    public AllureServerConfig lookupToken() {
        setToken(DescriptorImpl.getToken(credentialsId));
        return this;
    }

    /**
     * Uses the argument rather than the credentialsId field, and does not store the id; a null or
     * empty id leaves the current token untouched instead of clearing it.
     */
    public AllureServerConfig withCredentials(final String credentialsId) {
        if (credentialsId != null && !credentialsId.isEmpty()) {
            setToken(DescriptorImpl.getToken(credentialsId));
        }
        return this;
    }

    /**
     * Copies the raw fields, not the getter results, so unset settings stay null in the copy and
     * still resolve to the same defaults; the token is copied as already resolved, not looked up
     * again.
     */
    public AllureServerConfig copy() {
        AllureServerConfig config = new AllureServerConfig();
        config.setId(this.id);
        config.setEnabled(this.enabled);
        config.setToken(this.token);
        config.setEndpoint(this.endpoint);
        config.setCredentialsId(this.credentialsId);
        config.setEnableSslValidation(this.enableSslValidation);
        config.setThreadsCount(this.threadsCount);
        config.setBatchSize(this.batchSize);
        config.setMaxDepth(this.maxDepth);
        config.setProcessInterval(this.processInterval);
        config.setIndexInterval(this.indexInterval);
        config.setDelayInterval(this.delayInterval);
        config.setDelayBeforeUploadFinish(this.delayBeforeUploadFinish);
        return config;
    }

    /**
     * A global credential with the given id wins over any folder credential with the same id;
     * folders are searched only when the global lookup finds nothing.
     */
    @Nonnull
    public static Optional<StringCredentialsImpl> credentials(final String credentialsId) {
        Optional<StringCredentialsImpl> maybeGlobalCredentials = lookupGlobalCredentials(credentialsId);
        if (maybeGlobalCredentials.isPresent()) {
            return maybeGlobalCredentials;
        }
        return lookupFoldersCredentials(credentialsId);
    }

    /**
     * Searches only string credentials visible at the Jenkins root as the SYSTEM user; the id is
     * trimmed, a null id becomes an empty string, and the first match is returned.
     */
    private static Optional<StringCredentialsImpl> lookupGlobalCredentials(final String credentialsId) {
        return CredentialsMatchers.filter(CredentialsProvider.lookupCredentials(StringCredentialsImpl.class, (ItemGroup) Jenkins.get(), ACL.SYSTEM, Collections.emptyList()),
                CredentialsMatchers.withId(StringUtils.trimToEmpty(credentialsId)))
                .stream()
                .findFirst();
    }

    /**
     * Walks every Folder returned by getAllItems in that order and returns the first folder-level
     * match, so with duplicate ids across folders the earliest folder wins; empty when there are
     * no folders or no folder holds the id.
     */
    private static Optional<StringCredentialsImpl> lookupFoldersCredentials(final String credentialsId) {
        List<Folder> folders = Jenkins.get().getAllItems(Folder.class);
        if (CollectionUtils.isEmpty(folders)) {
            return Optional.empty();
        }
        for (Folder f : folders) {
            Optional<StringCredentialsImpl> maybeCreds = CredentialsMatchers.filter(
                    CredentialsProvider.lookupCredentials(StringCredentialsImpl.class, (ItemGroup) f, ACL.SYSTEM, Collections.emptyList()),
                    CredentialsMatchers.withId(StringUtils.trimToEmpty(credentialsId))
            )
                    .stream()
                    .findFirst();
            if (maybeCreds.isPresent()) {
                return maybeCreds;
            }
        }
        return Optional.empty();
    }

    @Extension
    public static class DescriptorImpl extends Descriptor<AllureServerConfig> {

        @Override
        public String getDisplayName() {
            return "Allure Server";
        }

        /**
         * Builds the credential dropdown; apiUrl narrows the matches through a URI domain
         * requirement, with a blank value passed as an empty string.
         */
        public ListBoxModel doFillCredentialsIdItems(
                @QueryParameter final String apiUrl,
                @QueryParameter final String credentialsId) {
            Jenkins jenkins = Optional.ofNullable(Jenkins.getInstance())
                    .orElseThrow(() -> new NullPointerException("Jenkins can't be null"));
            // Non-administrators get only their current selection back, so the list never shows
            // them other credentials.
            if (!jenkins.hasPermission(Jenkins.ADMINISTER)) {
                return new StandardListBoxModel().includeCurrentValue(credentialsId);
            }
            // Administrators get an empty "none" entry first, then every string credential at the
            // root visible to SYSTEM that matches the URI requirement.
            return new StandardListBoxModel()
                    .includeEmptyValue()
                    .includeMatchingAs(
                            ACL.SYSTEM,
                            (ItemGroup) jenkins,
                            StringCredentialsImpl.class,
                            URIRequirementBuilder.fromUri(StringUtils.defaultIfBlank(apiUrl, "")).build(),
                            CredentialsMatchers.always());
        }

        /**
         * POST-only and restricted to administrators. Builds a throwaway config holding only the
         * endpoint, token and SSL flag, so every other setting falls back to its default, then
         * asks the server for the current account.
         */
        @RequirePOST
        public FormValidation doVerifyCredentials(
                @QueryParameter final String endpoint,
                @QueryParameter final String credentialsId,
                @QueryParameter final Boolean enableSslValidation) {
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                return FormValidation.error("Only an administrator can verify credentials");
            }
            AllureServerConfig test = new AllureServerConfig();
            test.setEndpoint(endpoint);
            // Resolves the credential the same way runtime lookups do; an unknown id gives a null
            // token, and the server is then expected to reject the call.
            test.setToken(getToken(credentialsId));
            test.setEnableSslValidation(enableSslValidation);
            // Client creation runs outside the try, so only failures raised by getAccount are
            // turned into an error result.
            ServerClient client = AllureServerUtils.createDefaultClient(test);
            try {
                Account account = client.getAccount();
                return FormValidation.ok("Successfully authorized as %s", account.getUsername());
            } catch (Exception e) {
                return FormValidation.error(e, "Unsuccessfully");
            }
        }

        /**
         * An empty endpoint is accepted as not filled in yet; any other value must parse as a
         * java.net.URL, so text without a protocol, such as "not a url", is reported as an error.
         */
        public FormValidation doCheckEndpoint(@QueryParameter final String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.ok();
            }
            try {
                new URL(value);
            } catch (MalformedURLException e) {
                return FormValidation.error(e, "Bad endpoint");
            }
            return FormValidation.ok();
        }

        /**
         * The id is the only required field checked here; an empty value is rejected.
         */
        public FormValidation doCheckId(@QueryParameter final String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.error("Id cannot be empty");
            }
            return FormValidation.ok();
        }

        public FormValidation doCheckThreadsCount(@QueryParameter final String value) {
            return checkPositiveInteger(value, "threads Count");
        }

        public FormValidation doCheckBatchSize(@QueryParameter final String value) {
            return checkPositiveInteger(value, "batch size");
        }

        public FormValidation doCheckMaxDepth(@QueryParameter final String value) {
            return checkPositiveInteger(value, "max depth");
        }

        public FormValidation doCheckProcessInterval(@QueryParameter final String value) {
            return checkPositiveInteger(value, "process interval");
        }

        public FormValidation doCheckIndexInterval(@QueryParameter final String value) {
            return checkPositiveInteger(value, "index interval");
        }

        public FormValidation doCheckDelayInterval(@QueryParameter final String value) {
            return checkPositiveInteger(value, "delay interval");
        }

        /**
         * NumberUtils.isDigits accepts only strings made entirely of digits, so "-1", "" and
         * "many" fail while "0" and "25" pass; no upper bound is checked.
         */
        private FormValidation checkPositiveInteger(final String value, final String name) {
            if (!NumberUtils.isDigits(value)) {
                return FormValidation.error(String.format("Bad %s", name));
            }
            return FormValidation.ok();
        }

        /**
         * Returns the plain-text secret of the matching string credential, or null when no
         * credential with that id exists globally or in any folder.
         */
        public static String getToken(final String credentialsId) {
            return credentials(credentialsId)
                    .map(StringCredentialsImpl::getSecret)
                    .map(Secret::getPlainText)
                    .orElse(null);
        }
    }

}
