/*
 * REST resource under /settings/config that lists, fetches, creates, updates and deletes
 * integration configs held in the global plugin settings. Each call wraps those settings in a new
 * Settings and converts between SettingsConfigDTO and SettingsConfig with one shared
 * SettingsMapper. Create, update and delete first require an admin remote user. Create and update
 * then pass through validate, which reports only the first rule broken.
 */
package io.qameta.allure.jira.settings;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;

import io.qameta.allure.jira.operation.ValidationError;
import io.qameta.allure.jira.settings.dto.SettingsConfigDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/settings")
public class SettingsService {

    private final PluginSettingsFactory settingsFactory;

    private final UserManager userManager;

    private final I18nResolver i18n;

    private final SettingsMapper mapper;

    public SettingsService(final PluginSettingsFactory settingsFactory, final UserManager userManager,
                           final I18nResolver i18n) {
        this.settingsFactory = settingsFactory;
        this.userManager = userManager;
        this.i18n = i18n;
        this.mapper = new SettingsMapper();
    }

    @GET
    @Path("/config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSettingsConfigs() {
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());

        // Returns every stored config, with no filtering by user or project.
        final List<SettingsConfigDTO> configs = settings.getConfigs().stream()
                .map(mapper::daoToDto)
                .collect(Collectors.toList());

        return Response.ok(configs).build();
    }

    @GET
    @Path("/config/{id}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSettingsConfig(@PathParam("id") final String id) {
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());

        // Matches on exact id, and with no match the answer is 404 with no body.
        return settings.getConfig(config -> id.equals(config.getId()))
                .map(mapper::daoToDto)
                .map(Response::ok)
                .orElseGet(() -> Response.status(Response.Status.NOT_FOUND))
                .build();
    }

    @POST
    @Path("/config")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addSettingsConfig(final SettingsConfigDTO dto,
                                      @Context final HttpServletRequest request) {
        // Runs before any settings are read, so a non-admin gets 403 and nothing is validated or
        // stored.
        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());
        final SettingsConfig config = mapper.dtoToDao(dto);

        final Optional<ValidationError> error = validate(null, config, settings);
        if (error.isPresent()) {
            // Validation failures still answer 200 with the ValidationError as the body, so
            // callers must inspect the body to tell failure from success.
            return Response.ok(error.get()).build();
        }
        // The config returned by addConfig, not the input, is mapped back to the caller.
        final SettingsConfig created = settings.addConfig(config);
        return Response.ok(mapper.daoToDto(created)).build();
    }

    @PUT
    @Path("/config/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateSettingsConfig(@PathParam("id") final String id,
                                         final SettingsConfigDTO dto,
                                         @Context final HttpServletRequest request) {
        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());
        final SettingsConfig config = mapper.dtoToDao(dto);

        // Passing the path id makes validate leave out the stored config being replaced, so a
        // config keeping its own endpoint or projects is not a clash. Create passes null and
        // compares against all configs.
        final Optional<ValidationError> error = validate(id, config, settings);
        if (error.isPresent()) {
            return Response.ok(error.get()).build();
        }

        final SettingsConfig created = settings.updateConfig(id, config);
        return Response.ok(mapper.daoToDto(created)).build();
    }

    @DELETE
    @Path("/config/{id}")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteSettingsConfig(@PathParam("id") final String id,
                                         @Context final HttpServletRequest request) {
        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        final Settings settings = new Settings(settingsFactory.createGlobalSettings());
        // Answers 200 once deleteConfig returns, and nothing here checks that the id existed.
        settings.deleteConfig(id);
        return Response.ok().build();
    }

    private Optional<ValidationError> validate(
            final String id,
            final SettingsConfig config,
            final Settings settings
    ) {

        // Blank covers null, empty and whitespace-only values, per StringUtils.isBlank.
        if (StringUtils.isBlank(config.getEndpoint())) {
            return Optional.of(new ValidationError("endpoint", i18n.getText("validation.empty")));
        }
        if (StringUtils.isBlank(config.getIntegrationId())) {
            return Optional.of(new ValidationError("integrationId", i18n.getText("validation.empty")));
        }

        final List<SettingsConfig> configs = id != null
                ? settings.getConfigs().stream().filter(c -> !c.getId().equals(id)).collect(Collectors.toList())
                : settings.getConfigs();
        // Endpoints are compared with String.equals, so any difference in case or trailing
        // characters counts as a different endpoint.
        final Optional<SettingsConfig> withSameEndpoint = configs.stream().filter(c ->
                c.getEndpoint().equals(config.getEndpoint())
        ).findAny();
        if (withSameEndpoint.isPresent()) {
            return Optional.of(new ValidationError("endpoint", i18n.getText("validation.endpoint.same")));
        }

        // At most one config may have project access off. If another config already has it off and
        // the incoming config also has it off, the error names that other config's endpoint.
        final Optional<SettingsConfig> withoutProjects = configs.stream().filter(c -> !c.isProjectAccess()).findAny();
        if (withoutProjects.isPresent() && !config.isProjectAccess()) {
            final String message = String.format(
                    i18n.getText("validation.projects.all"), withoutProjects.get().getEndpoint()
            );
            return Optional.of(new ValidationError("projects", message));
        }

        // Sharing even one project key with another config rejects the input: stored [A, B]
        // against incoming [B, C] clash on B. With a null id, the id check excludes nothing.
        final Optional<SettingsConfig> withSameProject = configs.stream().filter(c ->
                !c.getId().equals(id) && contains(c.getProjects(), config.getProjects())
        ).findAny();
        if (withSameProject.isPresent()) {
            final String message = String.format(
                    i18n.getText("validation.projects.same"), withSameProject.get().getEndpoint()
            );
            return Optional.of(new ValidationError("projects", message));
        }

        return Optional.empty();
    }

    /**
     * True when any element of second is also in first. A null list on either side counts as empty
     * and never matches.
     */
    private boolean contains(final List<String> first, final List<String> second) {
        return safeList(first).stream().anyMatch(safeList(second)::contains);
    }

    private <T> List<T> safeList(final List<T> list) {
        return Optional.ofNullable(list).orElseGet(ArrayList::new);
    }
}
