-- Stand-in for Supabase Storage's own schema: storage.buckets, storage.objects (the file's bytes are
-- kept in the row) and storage.foldername(), with the app's private bucket `receipts` (10 MB, images
-- and PDF) and default row-level security policies like a project's: a signed-in user may upload
-- under <office>/<own user id>/… and read (sign) receipts. The project's schema may add restrictive
-- policies on storage.objects. Loaded after auth.sql, before supabase/schema.sql; needs the roles
-- anon, authenticated and service_role (created by start.sh).
create schema if not exists storage;

create table storage.buckets (
  id text primary key,
  name text not null unique,
  public boolean not null default false,
  file_size_limit bigint,
  allowed_mime_types text[],
  created_at timestamptz not null default now()
);

create table storage.objects (
  id uuid primary key default gen_random_uuid(),
  bucket_id text not null references storage.buckets (id),
  name text not null,
  owner uuid,
  content_type text,
  size bigint not null,
  data bytea not null,
  created_at timestamptz not null default now(),
  updated_at timestamptz not null default now(),
  unique (bucket_id, name)
);

create function storage.foldername(name text) returns text[] language sql immutable as $$
  select (string_to_array(name, '/'))[1:array_length(string_to_array(name, '/'), 1) - 1]
$$;

insert into storage.buckets (id, name, public, file_size_limit, allowed_mime_types)
values ('receipts', 'receipts', false, 10485760, array['image/*', 'application/pdf']);

grant usage on schema storage to anon, authenticated, service_role;
grant select on storage.buckets to anon, authenticated, service_role;
grant select, insert, update on storage.objects to anon, authenticated;
grant all on storage.objects to service_role;

alter table storage.objects enable row level security;
create policy receipts_insert on storage.objects for insert to authenticated
  with check (bucket_id = 'receipts' and (storage.foldername(name))[2] = auth.uid()::text);
create policy receipts_select on storage.objects for select to authenticated
  using (bucket_id = 'receipts');
create policy receipts_update on storage.objects for update to authenticated
  using (bucket_id = 'receipts' and owner = auth.uid());
