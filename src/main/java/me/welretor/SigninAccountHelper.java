/*
 * Collects the sign-in accounts the device can offer and hands them to a listener. On Ice Cream
 * Sandwich and later, GetProfileTask reads the owner's profile rows (emails, name, organization,
 * photo) from the contacts provider in the background. It then adds the names of the com.google
 * accounts and builds one SigninAccount per distinct address; all of them share the same name,
 * company, title and photo. On older releases only the account names are converted, and the
 * listener runs before getUserAccounts returns.
 */
package me.welretor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.repacked.StringUtils;

public class SigninAccountHelper {
	
	/**
	 * Receives the finished list; on the task path it is called from onPostExecute, so it runs on
	 * the main thread.
	 */
	public interface SigninAccountsListListener {
		public void onAccountsRetrieved(List<SigninAccount> accounts);
	}
	
	public static void getUserAccounts(Context context, SigninAccountsListListener listener) {
    	// android 3.n and lower - we only have access to the list of email accounts, not profile information
		
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			new GetProfileTask(context, listener).execute();
		} else {
			// Only Account.name is available here and it becomes the email; name, photo and
			// organization stay unset.
			ArrayList<Account> deviceAccounts = new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")));
	        
	        listener.onAccountsRetrieved(convertAccountToSigninAccount(deviceAccounts));
		}
	}
	
	/**
	 * Keeps input order and duplicates and sets only the email; an empty input gives an empty
	 * list.
	 */
	private static List<SigninAccount> convertAccountToSigninAccount(List<Account> accounts) {
		List<SigninAccount> signinAccounts = new ArrayList<SigninAccount>();
		
		for(Account acct : accounts){
			SigninAccount account = new SigninAccount();
			account.setEmail(acct.name);
	        signinAccounts.add(account);
		}
        
        return signinAccounts;
	}

	/**
	 * Only the SDK-checked branch of getUserAccounts constructs this task, which is why the NewApi
	 * lint warning is suppressed.
	 */
	@SuppressLint("NewApi")
	private static class GetProfileTask extends AsyncTask<Void, Void, List<SigninAccount>>{
		
		private Context context;
		private SigninAccountsListListener listener;
		public GetProfileTask(Context context, SigninAccountsListListener listener) {
			this.context = context;
			this.listener = listener;
		}
		@Override
		protected List<SigninAccount> doInBackground(Void... params) {
			// Each data row fills only the columns of its own kind, so MIMETYPE is read first to
			// decide which columns of the row mean anything.
			String[] PROJECTION = new String[] {
		             ContactsContract.CommonDataKinds.Email.ADDRESS,
		             ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		             ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
		             ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
		             ContactsContract.CommonDataKinds.Organization.COMPANY,
		             ContactsContract.CommonDataKinds.Organization.TITLE,
		             ContactsContract.Data.MIMETYPE,
		    };
		    
		    String firstName = null, lastName = null, title = null, company = null;
	        Uri profilePictureUri = null;
	        List<String> accountEmails = new ArrayList<String>();
	        List<String> accountEmailsLowercase = new ArrayList<String>();
	        
    		List<SigninAccount> returnAccounts = null;
	        
			// Limits the owner's profile data rows to the four kinds and sorts primary rows first,
			// so a primary address is added to accountEmails before the others.
			Cursor cursor =
					context.getContentResolver().query(
							Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
									ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
							PROJECTION,
							ContactsContract.Data.MIMETYPE + "=? OR "
									+ ContactsContract.Data.MIMETYPE + "=? OR "
									+ ContactsContract.Data.MIMETYPE + "=? OR "
									+ ContactsContract.Data.MIMETYPE + "=?",
							new String[] {
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
									ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
									ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
							},
							// Sort the Android concept of marking an email as 'primary' to the top.
							ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
					// With no cursor the task returns null, and onPostExecute passes that null to
					// the listener unchanged.
					if (cursor == null) {
				return null;
			} else {
				try {
					while (cursor.moveToNext()) {
		                String mime_type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

		        		if (!StringUtils.isBlank(mime_type)) {
			                if (mime_type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
			        			String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

			        			if(!StringUtils.isBlank(email) && !accountEmailsLowercase.contains(email.toLowerCase(Locale.getDefault()))) {
			        				accountEmails.add(email);
			        				accountEmailsLowercase.add(email.toLowerCase(Locale.getDefault()));
			        			}
			        		} else if (mime_type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
			        			// If several name rows exist, the last one read wins; the same
			        			// holds for the organization fields below.
			        			firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			        			lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			        		} else if (mime_type.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
			        			title = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
			        			company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			        		}
		        		}

		        		// The photo column is checked on every row until a non-blank value turns
		        		// up, so the first such URI is kept whatever kind its row is.
		        		if(profilePictureUri == null) {
		        			String uriStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
		        			
		        			if (!StringUtils.isBlank(uriStr)) {
		        				profilePictureUri = Uri.parse(uriStr);
		        			}
		        		}
		            }
				} finally {
					// Closing in finally releases the cursor even if a column lookup throws.
					cursor.close();
				}
			}

			
			List<SigninAccount> deviceAccounts = convertAccountToSigninAccount(new ArrayList<Account>(Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"))));
			for(SigninAccount acct : deviceAccounts){
				// Device accounts go after the profile addresses and are skipped when their
				// lowercase form is already listed.
				if(!accountEmailsLowercase.contains(acct.getEmail().toLowerCase(Locale.getDefault()))){
					accountEmails.add(acct.getEmail());
				}
			}
			
			// Every address gets a copy of the same profile fields; two addresses and a given name
			// "Ann" give two accounts, both with first name Ann.
			returnAccounts = new ArrayList<SigninAccount>();
			for(String email : accountEmails) {
				SigninAccount sigAcct = new SigninAccount();
				sigAcct.setFirstName(firstName);
				sigAcct.setLastName(lastName);
				sigAcct.setEmail(email);
				sigAcct.setCompany(company);
				sigAcct.setTitle(title);
				sigAcct.setProfilePictureUri(profilePictureUri);
				returnAccounts.add(sigAcct);
			}
			
			return returnAccounts;
		}
		
		@Override
		protected void onPostExecute(List<SigninAccount> accounts) {
			super.onPostExecute(accounts);
			listener.onAccountsRetrieved(accounts);
		}
		
	}
}
