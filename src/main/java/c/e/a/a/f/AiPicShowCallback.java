/*
 * Three click hooks that EnhanceProcessor implements to steer the picture view.
 */
package c.e.a.a.f;

/**
 * The clicks of ViewAIPicShowNew2: the back arrow, Go, and Reselect on the photo tip.
 */
public interface AiPicShowCallback {
    void onBack();

    void onGo();

    void onSelectPhoto();
}
