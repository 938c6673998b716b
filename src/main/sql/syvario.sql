-- Schema of the Syvario database: the tables and columns that server.MySQLDB reads and writes.
-- Run by bin/db-setup into database syvario802_11.
create table if not exists version (version_id int not null);
create table if not exists system_info (info_text longblob);
create table if not exists user_info (user_name varchar(255) not null, site_name varchar(255),
	last_name varchar(255), first_name varchar(255), login varchar(255), mac_addr varchar(64),
	desk_phone varchar(255), owner varchar(255), user_desc longblob);
create table if not exists refs (name varchar(255) not null, ref varchar(255) not null, type int not null);
create table if not exists voice_messages (time_stamp bigint not null, type int, status int,
	message_from varchar(255), message_to varchar(255) not null, priority int, reminder int);
create table if not exists voice_reminders (time_stamp bigint not null, status int, message_from varchar(255),
	message_to varchar(255) not null, priority int, start_time bigint, end_time bigint, repeat_interval bigint,
	last_sent_time bigint);
create table if not exists text_messages (time_stamp bigint not null, status int, message_to varchar(255) not null,
	message_info longblob);
create table if not exists groups (group_name varchar(255) not null, site_name varchar(255),
	ext_name varchar(255), phone varchar(255), owner varchar(255), profile longblob, group_type int);
create table if not exists group_members (id int not null auto_increment primary key, group_name varchar(255) not null,
	user_name varchar(255) not null, time_stamp bigint);
create table if not exists locations (location_name varchar(255) not null, site_name varchar(255),
	location_info longblob);
create table if not exists devices (device_name varchar(255) not null, device_info longblob,
	device_status varchar(255));
create table if not exists sites (site_name varchar(255) not null, site_info longblob);
create table if not exists enrollments (user_name varchar(255) not null, name varchar(255) not null,
	phrase_id varchar(255));
create table if not exists dept_call_info (dept_name varchar(255) not null, called_dept_name varchar(255) not null,
	call_info longblob);
