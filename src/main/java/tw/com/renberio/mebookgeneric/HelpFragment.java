package tw.com.renberio.mebookgeneric;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One help page image. setPageNo must be called before the fragment is added; the number is kept
 * in the arguments, so a fragment that the system recreates shows the same page. Pages 1 to 6 set
 * an image, and any other number leaves the layout's default.
 */
public class HelpFragment extends Fragment {
	private static final String PAGE_NO_KEY = "PageNoKey";
	private int mPageNo;

    public void setPageNo(int nPageNo) {
		mPageNo = nPageNo;
		Bundle args = new Bundle();
		args.putInt(PAGE_NO_KEY, nPageNo);
		setArguments(args);
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
                              
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_help_page, container, false);
        if (getArguments() != null)
            mPageNo = getArguments().getInt(PAGE_NO_KEY);

        ImageView imageViewForPage = rootView.findViewById(R.id.image_help_page);
		if (imageViewForPage!=null) {
            switch (mPageNo) {
                case 1:
                    imageViewForPage.setImageResource(R.drawable.help_pi_01);
                    break;
                case 2:
                    imageViewForPage.setImageResource(R.drawable.help_pi_02);
                    break;
                case 3:
                    imageViewForPage.setImageResource(R.drawable.help_pi_03);
                    break;
                case 4:
                    imageViewForPage.setImageResource(R.drawable.help_pi_04);
                    break;
                case 5:
                    imageViewForPage.setImageResource(R.drawable.help_pi_05);
                    break;
                case 6:
                    imageViewForPage.setImageResource(R.drawable.help_pi_06);
                    break;
            }
		}
		
        return rootView;        
    }
}
