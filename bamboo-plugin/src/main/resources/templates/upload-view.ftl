[@ui.bambooInfoDisplay titleKey="Allure results"]
    [@ww.label label="Results directory" name="custom.allure.results.directory"/]
[/@ui.bambooInfoDisplay]
