package hk.ralteto.schoolinkdev.fragments.pdf;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;

import java.io.UnsupportedEncodingException;

/**
 * Shows a PDF file from a URL in the web PDF viewer, titled with the file's name.
 */
public class PdfReaderFragment extends BaseWebFragment {

    /**
     * The URL and title go into the arguments, so they are still there when the fragment is
     * recreated.
     */
    public static PdfReaderFragment newInstance(String fileURL, String fileTitle) {
        Bundle args = new Bundle();
        args.putString("fileURL", fileURL);
        args.putString("fileTitle", fileTitle);

        PdfReaderFragment fragment = new PdfReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The viewer page and the file it fetches are both followed inside the web view.
        loadFromLink = true;
        // The viewer loads only on first creation. If showPdfViewer throws, the stack trace is
        // printed and nothing is shown.
        if (savedInstanceState == null) {
            try {
                showPdfViewer(getArguments().getString("fileURL"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, from the arguments.
        setTitle(getArguments().getString("fileTitle"));
    }
}
