package tw.com.renberio.mebookgeneric;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One help page image. setPageNo must be called before the view is created. Pages 1 to 6 set an
 * image, and any other number leaves the layout's default.
 */
public class HelpFragment extends Fragment {
	private int mPageNo;

    public void setPageNo(int nPageNo) {
		mPageNo = nPageNo;
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
                              
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_help_page, container, false);

        ImageView imageViewForPage = (ImageView)rootView.findViewById(R.id.image_help_page);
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
