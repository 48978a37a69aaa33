/*
 * Command-line tool that records one install package, given as name, type and force-update flag,
 * in the list that SotaUpdate loads and saves. The newest entry with the same package name is
 * replaced, a fresh entry is then appended, and duplicates are dropped before the list is written
 * back.
 */
package jp.galbevel.tool;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.galbevel.config.SotaUpdate;
import jp.galbevel.config.SotaUpdate.InstallPackage;
import jp.galbevel.config.SotaUpdate.InstallPackages;

public class SotaAddUpdatePacage {

    public static void main(String[] args) {
        if(args == null){
            System.err.println("Error : args is null");
            return;
        }
        if(args.length < 3){
            System.err.println("Error : args is short");
            return;
        }
        System.out.println(String.format("packageName:%s, type:%s, isForceUpdate:%s.", args[0], args[1], args[2]));
        String packageName = args[0];
        String type = args[1];
        // Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE" gives
        // true while "yes" or "1" give false.
        boolean isForceUpdate = Boolean.parseBoolean(args[2]);
        InstallPackages packs = SotaUpdate.loadInstallPackages();
        if(packs != null){
            ArrayList<InstallPackage> list = packs.installPackages;
            // Scanning from the end replaces only the last entry with a matching name; earlier
            // entries with that name are kept.
            for ( int i = list.size() - 1 ; 0 <= i ; i-- ) {
                if(list.get(i).equalsPackageName(packageName)){
                    list.set(i, new InstallPackage(packageName, type, isForceUpdate));
                    break;
                }
            }
        }else{
            packs = new InstallPackages();
        }
        packs.installPackages.add(new InstallPackage(packageName, type, isForceUpdate));

        // LinkedHashSet keeps the first occurrence as judged by InstallPackage's equals and
        // hashCode, in list order, so the appended entry survives only if no equal entry comes
        // before it.
        Set<InstallPackage> work = new LinkedHashSet<InstallPackage>();
        work.addAll(packs.installPackages);
        packs.installPackages.clear();
        packs.installPackages.addAll(work);

        SotaUpdate.saveInstallPackages(packs);
    }
}
