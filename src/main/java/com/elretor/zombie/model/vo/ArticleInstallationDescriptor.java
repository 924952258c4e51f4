/*
 * Extends an article descriptor with its local install state, which is null until set.
 */
package com.elretor.zombie.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor
{
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}
