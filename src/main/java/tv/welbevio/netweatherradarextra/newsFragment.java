/*
 * Shows a frameless dialog listing news items parsed from the XML text in MainActivity.newsxml.
 * Each <item> becomes a map of image, headline and id for NewsAdapter, and its id is also added to
 * newsids. Tapping a row opens that story's page with an ACTION_VIEW intent.
 */
package tv.welbevio.netweatherradarextra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class newsFragment extends DialogFragment {

        NewsAdapter adapter;
        ArrayList newsids;

        /**
         * A factory with no arguments; the fragment reads its data from MainActivity when its view
         * is built.
         */
        static newsFragment newInstance() {
            return new newsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.news_layout, container, false);

            ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
            // Rebuilt on each onCreateView, in the same order as menuItems, so a row position
            // indexes the id from the same <item>.
            newsids=new ArrayList();
            // Any exception, such as unparsable or missing XML, is only logged. The adapter and
            // click listener are set inside the try, so on failure the view is returned with an
            // empty list.
            try {
                XMLParser parser = new XMLParser();

                Document doc = parser.getDomElement(MainActivity.newsxml);

                NodeList nl = doc.getElementsByTagName("item");

                // looping through all item nodes <item>
                for (int i = 0; i < nl.getLength(); i++) {
                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();
                    Element e = (Element) nl.item(i);

                    map.put("image", parser.getValue(e, "image"));
                    map.put("headline", parser.getValue(e, "headline"));
                    map.put("id", parser.getValue(e, "id"));

                    // adding HashMap to ArrayList
                    menuItems.add(map);
                    newsids.add(parser.getValue(e, "id"));
                }


                ListView lw = (ListView) v.findViewById(R.id.listView);
                adapter = new NewsAdapter(v.getContext(), menuItems);
                lw.setAdapter(adapter);

                lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Builds the story URL from the id at the tapped position and hands it to
                        // whatever app handles ACTION_VIEW for it.
                        String url = "http://www.welbevio.tv?action=news;storyid=" + newsids.get(position) + ";sess=";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);

                    }
                });
            } catch (Exception ex) {
                Log.d("xml", ex.toString());
            }

            return v;
        }

    }
