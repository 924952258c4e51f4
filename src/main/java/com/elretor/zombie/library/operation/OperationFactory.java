/*
 * Builds each kind of library operation and prepares it for use. Each create method constructs the
 * operation from its arguments, stores the caller's ID where the method takes one, and injects its
 * fields through the shared application object graph. It then calls postConstruct, so that step
 * can rely on the injected fields. A few methods then attach the folio or section that the
 * operation acts on. The overloads without an ID pass null, which
 * OperationManager.registerOperation replaces with a generated ID when the operation is
 * registered.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.purchasing.PurchasingActivity;
import com.elretor.zombie.purchasing.PurchasingService;
import com.elretor.zombie.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class for automatically creating and dependency injecting Operations
 */
@Singleton
public class OperationFactory {

    /**
     * Stays empty because Dagger builds this singleton and then sets _applicationGraph through the
     * inject adapter's injectMembers.
     */
    @Inject
    public OperationFactory() {
    }

    /**
     * Null until Dagger's member injection runs, so no create method may be called from the
     * constructor.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * The order matters: the ID is set first, then injection, then postConstruct, so postConstruct
     * sees both the ID and the injected fields.
     */
    public LibraryUpdate createUpdate(String id, LibraryModel model) {
        LibraryUpdate op = new LibraryUpdate(model);
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    /**
     * A null ID means the operation manager assigns a generated ID when the operation is
     * registered.
     */
    public LibraryUpdate createUpdate(LibraryModel model) {
        return createUpdate(null, model);
    }

    public GetFolioInfo createGetFolioInfo(String id, String token, LibraryModel model){
        GetFolioInfo op = new GetFolioInfo(model, token);
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    public SignIn createSignIn(String id, String name, String password, String apiBase) {
        SignIn op = new SignIn(name, password, apiBase);
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    public SignIn createSignIn(String name, String password, String apiBase) {
        return createSignIn(null, name, password, apiBase);
    }

    public SignOut createSignOut(String id) {
        SignOut op = new SignOut();
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    /**
     * No ID is set here, so the ID stays whatever the Subscribe constructor or postConstruct
     * leaves, and the manager generates one if it is still null.
     */
    public Subscribe createSubscribe(LibraryModel model, String email, PurchasingService.PurchaseResponse purchaseResponse) {
        Subscribe op = new Subscribe(model, email, purchaseResponse);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    /**
     * The folio is attached only after postConstruct, unlike FolioPurchase and ViewFolio, which
     * take the folio in their constructors.
     */
    public FolioDownload createFolioDownload(String id, Folio folio) {
        FolioDownload op = new FolioDownload();
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setFolio(folio);
        return op;
    }

    public FolioDownload createFolioDownload(Folio folio) {
        return createFolioDownload(null, folio);
    }
    
    public FolioUpdate createFolioUpdate(Folio folio){
        return createFolioUpdate(null, folio);
    }
    
    public FolioUpdate createFolioUpdate(String id, Folio folio){
        FolioUpdate op = new FolioUpdate();
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setFolio(folio);
        return op;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity purchasingActivity) {
        return createFolioPurchase(null, folio, purchasingActivity);
    }

    public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity purchasingActivity) {
        FolioPurchase op = new FolioPurchase(folio, purchasingActivity);
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    /**
     * No ID is set, and the folio and receipt go to the constructor; RegisterReceipt.postConstruct
     * then makes the folio its owner.
     */
    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt r) {
        RegisterReceipt op = new RegisterReceipt(folio, r);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String id, Folio folio) {
        FolioArchive op = new FolioArchive();
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setFolio(folio);
        return op;
    }

    /**
     * The orientation and the size in pixels go straight to the LoadPreview constructor and are
     * not checked here.
     */
    public LoadPreview createLoadPreview(String id, Folio f, Orientation o, int width, int height) {
        LoadPreview op = new LoadPreview(f, o, width, height);
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    public ViewFolio createViewFolio(String id, Folio folio) {
        ViewFolio op = new ViewFolio(folio);
        op.setId(id);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    /**
     * The section is attached after injection and postConstruct, in the same order as the folio in
     * createFolioDownload.
     */
    public SectionDownload createSectionDownload(Section section) {
        SectionDownload op = new SectionDownload();
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setSection(section);
        return op;
    }
    
    public SectionUpdate createSectionUpdate(Section section){
        SectionUpdate op = new SectionUpdate();
        _applicationGraph.inject(op);
        op.postConstruct();
        op.setSection(section);
        return op;
    }

    /**
     * The part goes to the constructor, and no ID is set.
     */
    public PartDownload createPartDownload(FolioPart<?> part) {
        PartDownload op = new PartDownload(part);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    /**
     * The priority hint is passed through to FolioParse unchanged.
     */
    public FolioParse createFolioParse(Folio folio, int priorityHint) {
        FolioParse op = new FolioParse(folio, priorityHint);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }

    /**
     * The prioritize flag is passed through to ArticleParse, and no ID is set.
     */
    public ArticleParse createArticleParse(Article article, boolean prioritize) {
        ArticleParse op = new ArticleParse(article, prioritize);
        _applicationGraph.inject(op);
        op.postConstruct();
        return op;
    }
}
