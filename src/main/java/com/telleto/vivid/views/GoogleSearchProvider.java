/*
 * Builds the suggestion and search addresses for a query and turns a suggestion reply into a
 * string array for SearchController. Both URL methods percent-encode the query as UTF-8 and fall
 * back to the raw text if encoding throws.
 */
package com.telleto.vivid.views;

import android.app.Activity;

import java.net.URLEncoder;

import org.json.JSONArray;

public class GoogleSearchProvider extends SearchController{


   public GoogleSearchProvider(Activity activity){
      super(activity);
   }

   @Override
   public String getSuggestUrl(String query){
      String result = query;

      try{
         result = URLEncoder.encode(query, "utf-8");
      }catch(Exception ex){
         ex.printStackTrace();
      }
      return "https://google.com/complete/search?output=firefox&q=" + result;
   }


   @Override
   protected String[] parseSuggestions(String query, String incoming) {
      String result[] = new String[0];
      try{
         JSONArray value = new JSONArray(incoming);
         // The reply is a JSON array whose second element lists the suggestions, so
         // ["cat",["cats","cat food"]] yields {"cats","cat food"}; any parse error returns an
         // empty array.
         value =  value.getJSONArray(1);
         result = new String[value.length()];
         for(int i = 0; i < value.length(); i++){
            result[i] = value.getString(i);
         }
      }catch(Exception ex){
         ex.printStackTrace();
      }
      return result;
   }


   @Override
   public String getSearchUrl(String query){
      String result = query;
      try{
         result = URLEncoder.encode(query, "utf-8");
      }catch(Exception ex){
         ex.printStackTrace();
      }
      return "https://www.google.com/#q=" + result;

   }
}
