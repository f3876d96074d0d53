package app.crypto;

import android.content.Context;

public class CodeGenerationConfig extends NetworkInteractorV4 {

    public CodeGenerationConfig(String url, Context context) {
        super(url, context);
    }

    /**
     * Fixed length bounds of 3 to 5 for this interactor.
     */
    @Override
    public int getMaxLength() {
        return 5;
    }

    @Override
    public int getMinLength() {
        return 3;
    }

}
