[@ui.bambooSection titleKey="Allure results"]
    [@ww.textfield label="Results directory" name="custom.allure.results.directory" required="true"/]
[/@ui.bambooSection]
