/*
 * Registers the pipeline global variable allureServer. On first use in a script it loads
 * AllureServer by name through the script's class loader and builds it with that script. The
 * instance is then cached in the script binding, so later uses in the same script get the same
 * object.
 */
package io.qameta.allure.jenkins;

import groovy.lang.Binding;

import hudson.Extension;

import org.jenkinsci.plugins.workflow.cps.CpsScript;
import org.jenkinsci.plugins.workflow.cps.GlobalVariable;

@Extension
public class AllureDSL extends GlobalVariable {

    @Override
    public String getName() {
        return "allureServer";
    }

    @Override
    public Object getValue(final CpsScript script) throws Exception {
        final Binding binding = script.getBinding();
        final Object allure;
        if (binding.hasVariable(getName())) {
            allure = binding.getVariable(getName());
        } else {
            // A failure to find or construct the class propagates as an exception from getValue.
            Class<?> loadClass = script.getClass().getClassLoader().loadClass("io.qameta.allure.jenkins.AllureServer");
            allure = loadClass.getConstructor(CpsScript.class).newInstance(script);
            binding.setVariable(getName(), allure);
        }
        return allure;
    }
}
