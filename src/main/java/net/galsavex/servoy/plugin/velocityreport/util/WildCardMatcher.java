/*
 * Matches text against a pattern in which '*' stands for any run of characters. The constructor
 * trims the pattern, lowercases it when matching is case-insensitive, and splits it on '*' into
 * the literal pieces that must appear in order. It also records whether the pattern opens or
 * closes with '*'. matches then walks those pieces left to right, keeping the end of the last
 * match as the point the next search must not start before.
 */
package net.galsavex.servoy.plugin.velocityreport.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WildCardMatcher {

    private String                pattern;
    private Iterable<String>    patternParts;
    private boolean            openStart;
    private boolean            openEnd;
    private boolean            any;
    private boolean            insensitive;

    /**
     * Case-sensitive by default.
     */
    public WildCardMatcher(String pattern) {
        this(pattern,false);
    }
    
    /**
     * A null pattern throws NullPointerException at trim. A blank pattern, or one made only of
     * several '*', leaves no pieces and is rejected.
     */
    public WildCardMatcher(String pattern,boolean insensitive) {
        if (insensitive) {
            this.pattern=pattern.trim().toLowerCase();
        } else {
            this.pattern=pattern.trim();
        }
        this.insensitive=insensitive;
        // A lone "*" matches everything, so patternParts stays null and matches never touches it.
        if (this.pattern.equals("*")) {
            any=true;
        } else {
            // parts must share the case of the lowercased items when matching insensitively
            String source=this.pattern;
            List<String> tmpList=new ArrayList<String>(Arrays.asList(source.split("\\*")));
            while (tmpList.remove("")) {};
            if (tmpList.isEmpty()) {
                throw new IllegalArgumentException("Invalid pattern");
            }
            patternParts=tmpList;
            // These flags are taken from the trimmed pattern.
            openStart=this.pattern.startsWith("*");
            openEnd=this.pattern.endsWith("*");
            any=false;
        }
    }

    
    /**
     * The first piece must sit at position 0 unless the pattern opens with '*'. Each later piece
     * is searched only after the end of the one before. Text left after the last piece is accepted
     * only if the pattern ends with '*'; otherwise the last piece is searched at its last place.
     */
    public boolean matches(String item) {
        if (any) {
            return true;
        }
        
        int    index=-1;
        int    nextIndex=-1;
        if (insensitive) {
            item=item.toLowerCase();
        }
        Iterator<String> it=patternParts.iterator();
        if (it.hasNext()) {
            String part=it.next();
            // A single piece under a pattern not ending in '*' is searched from the right. For
            // "*ab" on "abab", lastIndexOf gives 2, so nextIndex is 4 and the item matches;
            // indexOf would give 0 and leave "ab" unmatched at the end.
            index=it.hasNext() || openEnd ? item.indexOf(part) : item.lastIndexOf(part);
            if (index < 0) {
                return false;
            } else if (index > 0 && !openStart) {
                return false;
            } else {
                nextIndex=index+part.length();
                while (it.hasNext()) {
                    part=it.next();
                    index=it.hasNext() || openEnd ? item.indexOf(part,nextIndex) : item.lastIndexOf(part);
                    // This rejects both a missing piece (-1) and one found before the end of the
                    // previous piece. Example: "ab*cd" on "abxcd" finds "ab" at 0 (nextIndex 2),
                    // then "cd" at 3, so nextIndex becomes 5.
                    if (index < nextIndex) {
                        return false;
                    } else {
                        nextIndex=index+part.length();
                    }
                }
                // For "ab*cd" on "abxcd", nextIndex 5 equals the length, so the item matches; on
                // "abxcdy" it would need a trailing '*'.
                if (nextIndex < item.length()) {
                    return openEnd;
                } else {
                    return true;
                }
            }
        }
        return true;
    }


    @Override
    public String toString() {
        return pattern;
    }
    
    /**
     * Runs each listed pattern case-insensitively over a fixed word list and prints every word it
     * matches.
     */
    public static void main(String[] args) throws Exception {
        String[] forms=new String[] {"_charts","_data","_detail","_fstable","_logs","_mobile_base","_record","_table","_uploadimage","about","address_book","adjust_timezones","ajax","api","applicationlogs","archive_levels","backup_restore","change_password","chart","checklist","checklist_layouts","checklist_reports","checklist_templates","clone_from","cready1","cready2","cready3","current_project","dashboard","downloadlogs","drepcriteria","dummy","dummy_token","edit_table","email_log","empty","eula","eulas","feedbacklogs","file","fileupload","getimage","healthcheck","import","levels","login","logout","madd_photo","mfilter","mindex","mitem","mitems","mlogin","mlogout","mobile","mphoto","mphotos","mprojects","new_user","openclose","preferences","print","project_reports","project_stakeholder","projects","punchlist","punchlist_layouts","punchlist_reports","reallocate","request_download","reset_password","sajax","scheduled_tasks","sdefect","sdefects","serror","sessions","sfile","sforgot","signatures","slide","slides","slogin","slogout","snew","spass","sphoto","sphotos","stakeholder","stakeholders","tenants","tinyeditor","user_access_log","user_cleanup","user_project","users","watchlist","welcome","ws"};
        String[] patterns=new String[] {"*robots*","*php*","*asp*","*jsp*","*cfg*","*env*","*apis*","*wp*","*src*","*srv*","*script*","*serv*","*sys*","*stora*","*shar*","*bootstrap*","*client*","*apps*","*backend*","*blog*","*beta*","*conf*","*content*","*cp*","*crm*","*core*","*debug*","*demo*","*dev*","*docs*","*exp*","*files*","*live*","*home*","*icon*","*images*","*img*","*kyc*","*prof*","*lara*","*local*","*maile*","*manual*","*media*","*priv*","*prod*","*pub*","*resu*","*root*","*site*","*stag*","*t4*","*v1*","*v2*","*test*","*web*","*admin*","*ab2g*","*alpha*"};

        for (String pat : patterns) {
            WildCardMatcher matcher = new WildCardMatcher(pat.toLowerCase(),true);
    
            for (String word : forms) {
                if (matcher.matches(word)) {
                    System.out.println("Pattern "+pat+" matches word '"+word);
                }
            }
        }
    }


    /**
     * Builds one case-sensitive matcher and prints the result for each given word.
     */
    public static void testMatch(String pattern,String... words) {
        WildCardMatcher        matcher=new WildCardMatcher(pattern);
        for (String word:words) {
            System.out.println("Pattern "+pattern+" matches word '"+word+"': "+matcher.matches(word));
        }
    }
}
