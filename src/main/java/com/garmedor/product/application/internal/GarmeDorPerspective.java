/*
 * Builds the perspective's initial layout: a folder above the editor area that gathers compare
 * views once they open.
 */
package com.garmedor.product.application.internal;

import com.garmedor.ui.UIUtil;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

public class GarmeDorPerspective implements IPerspectiveFactory
{
    public static final String ID = ApplicationProductPlugin.getPluginId() + ".garmeDorPerspective";

    @Override
    public void createInitialLayout(IPageLayout layout)
    {
        String editorAreaId = layout.getEditorArea();

        // The folder is split off above the editor area at a 0.4 ratio and stays hidden until a
        // matching view opens.
        IPlaceholderFolderLayout folderComparisons = layout.createPlaceholderFolder("folderComparisons", IPageLayout.TOP, 0.4f, editorAreaId);
        // The ":*" suffix matches the compare view under any secondary id, so every instance lands
        // in this folder.
        folderComparisons.addPlaceholder(UIUtil.COMPARE_VIEW_ID + ":*");
    }
}
