/*
 * Creates Folio, Article, OtherFolioPart, Section and Subscription objects, each built through its
 * constructor, injected through the application ObjectGraph, then given postConstruct before it is
 * returned. Injection comes before postConstruct so that initialization can use the injected
 * members. Callers should use these methods rather than the constructors, so that objects never
 * escape uninjected.
 */
package com.elretor.zombie.model;

import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.model.vo.SectionDescriptor;
import com.elretor.zombie.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class provides the mechanism for constructing the various Content
 * objects in the Folio domain and for injecting them with any required
 * dependencies.
 */
@Singleton
public class FolioFactory {
    @Inject ObjectGraph applicationGraph;

    @Inject
    public FolioFactory() {
    }

    public Folio createFolio(FolioDescriptor descriptor) {
        // Only the folio receives the factory itself; the part creators take the parent folio
        // instead.
        Folio folio = new Folio(descriptor, this);

        // The object graph fills this object's @Inject members.
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor articleDescriptor, Folio parent) {
        Article article = new Article(articleDescriptor, parent);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }

    public OtherFolioPart createOtherFolioPart(ArticleDescriptor descriptor, Folio parent) {
        OtherFolioPart otherPart = new OtherFolioPart(descriptor, parent);
        applicationGraph.inject(otherPart);
        otherPart.postConstruct();
        return otherPart;
    }

    public Section createSection(SectionDescriptor sectionDescriptor, Folio parent) {
        Section section = new Section(sectionDescriptor, parent);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt receipt) {
        // A subscription is built from a purchase receipt rather than a descriptor, but it follows
        // the same inject-then-postConstruct order.
        Subscription sub = new Subscription(receipt);
        applicationGraph.inject(sub);
        sub.postConstruct();
        return sub;
    }

}
