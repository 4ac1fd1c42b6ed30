-- SeltaTra backend: tables, views and SQL functions the app reads and calls.
-- Needs the auth schema (auth.users, auth.uid(), auth.email()).
-- Errors are raised as bare keys that ui/Text.kt maps.

-- ───────────── tables ─────────────

create table offices (
  id uuid primary key default gen_random_uuid(),
  name text not null,
  governorate text,
  plan text not null default 'free',
  plan_until timestamptz,
  petty_auto_limit numeric not null default 500,
  accountant_limit numeric not null default 15000,
  custody_limit numeric not null default 30000,
  opening_balance numeric not null default 0,
  opening_set_at timestamptz,
  join_code text not null unique,
  created_at timestamptz not null default now()
);

create table memberships (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  user_id uuid references auth.users on delete set null,
  full_name text not null,
  email text,
  phone text,
  role text not null check (role in ('owner', 'accountant', 'engineer', 'supervisor', 'client')),
  status text not null default 'active' check (status in ('active', 'invited', 'disabled')),
  invite_expires_at timestamptz,
  invited_by uuid references memberships on delete set null,
  created_at timestamptz not null default now(),
  unique (office_id, user_id)
);

create table clients (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  membership_id uuid references memberships on delete set null,
  full_name text not null,
  phone text,
  email text,
  created_at timestamptz not null default now()
);

create table projects (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  client_id uuid references clients,
  name text not null,
  address text,
  contract text not null default 'percent' check (contract in ('percent', 'fixed')),
  supervision_percent numeric,
  supervision_fee numeric,
  low_balance_alert numeric,
  status text not null default 'active' check (status in ('active', 'closed')),
  client_can_view boolean not null default true,
  start_date date,
  expected_end date,
  created_at timestamptz not null default now()
);

create table project_items (
  id uuid primary key default gen_random_uuid(),
  project_id uuid not null references projects on delete cascade,
  name text not null,
  position integer not null default 0,
  done_at timestamptz
);

create table project_members (
  project_id uuid not null references projects on delete cascade,
  membership_id uuid not null references memberships on delete cascade,
  is_manager boolean not null default false,
  primary key (project_id, membership_id)
);

create table workers (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  full_name text not null,
  trade text,
  phone text,
  created_at timestamptz not null default now()
);

create table expenses (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  project_id uuid not null references projects,
  item_id uuid references project_items,
  kind text not null check (kind in ('wages', 'materials', 'petty')),
  source text not null default 'custody' check (source in ('custody', 'direct')),
  spender_id uuid not null constraint expenses_spender_id_fkey references memberships,
  worker_id uuid references workers,
  vendor text,
  description text not null default '',
  amount numeric not null,
  spent_on date not null,
  receipt_path text,
  note text,
  overage_mode text,
  status text not null default 'pending'
    check (status in ('draft', 'pending', 'escalated', 'accepted', 'rejected')),
  auto_accepted boolean not null default false,
  submitted_at timestamptz,
  created_at timestamptz not null default now(),
  forward_note text,
  forwarded_at timestamptz,
  forwarded_by uuid constraint expenses_forwarded_by_fkey references memberships,
  reviewed_at timestamptz,
  reviewed_by uuid constraint expenses_reviewed_by_fkey references memberships,
  reject_reason text,
  reject_note text
);

create table custody_grants (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  membership_id uuid not null constraint custody_grants_membership_id_fkey references memberships,
  given_by uuid constraint custody_grants_given_by_fkey references memberships,
  amount numeric not null,
  method text not null default 'cash' check (method in ('cash', 'bank', 'instapay', 'wallet', 'check')),
  purpose text,
  status text not null
    check (status in ('awaiting_approval', 'awaiting_confirm', 'confirmed', 'disputed', 'cancelled')),
  created_at timestamptz not null default now(),
  confirmed_at timestamptz,
  response_note text
);

create table custody_returns (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  membership_id uuid not null constraint custody_returns_membership_id_fkey references memberships,
  received_by uuid constraint custody_returns_received_by_fkey references memberships,
  amount numeric not null,
  method text not null default 'cash' check (method in ('cash', 'bank', 'instapay', 'wallet', 'check')),
  note text,
  created_at timestamptz not null default now()
);

create table client_payments (
  id uuid primary key default gen_random_uuid(),
  office_id uuid not null references offices on delete cascade,
  project_id uuid not null references projects,
  recorded_by uuid references memberships,
  amount numeric not null,
  method text not null default 'cash' check (method in ('cash', 'bank', 'instapay', 'wallet', 'check')),
  paid_on date not null,
  note text,
  created_at timestamptz not null default now()
);

create table audit_log (
  id bigint generated always as identity primary key,
  office_id uuid not null references offices on delete cascade,
  actor_id uuid references memberships on delete set null,
  action text not null,
  details jsonb not null default '{}',
  created_at timestamptz not null default now()
);

-- A client reads only the projects shared with them (the client home selects the office's
-- projects); the office's team sees all of them, and the functions write as before.
alter table projects enable row level security;
create policy projects_select on projects for select using (
  not exists (select 1 from memberships m where m.office_id = projects.office_id and m.user_id = auth.uid()
    and m.role = 'client')
  or (projects.client_can_view and exists (select 1 from clients c join memberships m on m.id = c.membership_id
    where c.id = projects.client_id and m.user_id = auth.uid())));
create policy projects_insert on projects for insert with check (true);
create policy projects_update on projects for update using (true);
create policy projects_delete on projects for delete using (true);

-- ───────────── views ─────────────

-- True when a local Cairo date/time falls in the current Cairo month.
create function _this_month(t timestamp) returns boolean language sql stable as $$
  select date_trunc('month', t) = date_trunc('month', now() at time zone 'Africa/Cairo')
$$;

-- Custody position per field/accountant member. remaining = what they still hold.
create view member_custody as
select m.id as membership_id, m.office_id, m.full_name, m.role, m.status,
  g.received, r.returned, e.approved, e.pending, e.rejected, g.unconfirmed, g.awaiting_approval,
  g.received - r.returned - e.approved as liability,
  g.received - r.returned - e.approved - e.pending as remaining
from memberships m
cross join lateral (select
    coalesce(sum(amount) filter (where status = 'confirmed'), 0) as received,
    coalesce(sum(amount) filter (where status = 'awaiting_confirm'), 0) as unconfirmed,
    coalesce(sum(amount) filter (where status = 'awaiting_approval'), 0) as awaiting_approval
  from custody_grants where membership_id = m.id) g
cross join lateral (select coalesce(sum(amount), 0) as returned
  from custody_returns where membership_id = m.id) r
cross join lateral (select
    coalesce(sum(amount) filter (where status = 'accepted'), 0) as approved,
    coalesce(sum(amount) filter (where status in ('pending', 'escalated')), 0) as pending,
    coalesce(sum(amount) filter (where status = 'rejected'), 0) as rejected
  from expenses where spender_id = m.id and source = 'custody') e
where m.role in ('accountant', 'engineer', 'supervisor');

-- Office cash: grants leave the treasury once approved (awaiting_confirm/confirmed/disputed).
create view office_treasury as
select o.id as office_id, o.opening_balance,
  p.total as client_payments, g.total as custody_out, r.total as custody_back, d.total as direct_expenses,
  o.opening_balance + p.total - g.total + r.total - d.total as balance,
  p.month + r.month as month_in, g.month + d.month as month_out
from offices o
cross join lateral (select coalesce(sum(amount), 0) as total,
    coalesce(sum(amount) filter (where _this_month(paid_on)), 0) as month
  from client_payments where office_id = o.id) p
cross join lateral (select coalesce(sum(amount), 0) as total,
    coalesce(sum(amount) filter (where _this_month(created_at at time zone 'Africa/Cairo')), 0) as month
  from custody_grants where office_id = o.id and status in ('awaiting_confirm', 'confirmed', 'disputed')) g
cross join lateral (select coalesce(sum(amount), 0) as total,
    coalesce(sum(amount) filter (where _this_month(created_at at time zone 'Africa/Cairo')), 0) as month
  from custody_returns where office_id = o.id) r
cross join lateral (select coalesce(sum(amount), 0) as total,
    coalesce(sum(amount) filter (where _this_month(spent_on)), 0) as month
  from expenses where office_id = o.id and source = 'direct' and status = 'accepted') d;

-- Project account: fee is percent × approved, or the fixed fee.
create view project_accounts as
select p.id as project_id, p.office_id, pay.total as payments, e.approved, e.pending, f.fee,
  pay.total - e.approved - f.fee as client_balance, i.total as items_total, i.done as items_done
from projects p
cross join lateral (select coalesce(sum(amount), 0) as total from client_payments where project_id = p.id) pay
cross join lateral (select
    coalesce(sum(amount) filter (where status = 'accepted'), 0) as approved,
    coalesce(sum(amount) filter (where status in ('pending', 'escalated')), 0) as pending
  from expenses where project_id = p.id) e
cross join lateral (select case when p.contract = 'fixed' then coalesce(p.supervision_fee, 0)
    else round(e.approved * coalesce(p.supervision_percent, 0) / 100, 2) end as fee) f
cross join lateral (select count(*)::int as total, count(done_at)::int as done
  from project_items where project_id = p.id) i;

-- Accepted spending per item and kind.
create view project_item_totals as
select i.project_id, i.id as item_id, i.name, i.position, i.done_at,
  coalesce(sum(e.amount) filter (where e.kind = 'wages'), 0) as wages,
  coalesce(sum(e.amount) filter (where e.kind = 'materials'), 0) as materials,
  coalesce(sum(e.amount) filter (where e.kind = 'petty'), 0) as petty,
  coalesce(sum(e.amount), 0) as total
from project_items i
left join expenses e on e.item_id = i.id and e.status = 'accepted'
group by i.id;

-- ───────────── helpers ─────────────

-- The caller's active membership in an office, optionally limited to some roles.
create function _me(p_office uuid, p_roles text[] default null) returns memberships
language plpgsql as $$
declare m memberships;
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  select * into m from memberships where office_id = p_office and user_id = auth.uid() and status = 'active';
  if m.id is null or (p_roles is not null and m.role <> all (p_roles)) then
    raise exception 'not_allowed';
  end if;
  return m;
end $$;

create function _email() returns text language sql stable as $$
  select lower(coalesce(auth.email(), (select email from auth.users where id = auth.uid())))
$$;

create function _audit(p_office uuid, p_actor uuid, p_action text, p_details jsonb default '{}')
returns void language sql as $$
  insert into audit_log (office_id, actor_id, action, details) values (p_office, p_actor, p_action, p_details)
$$;

create function _join_code() returns text language sql volatile as $$
  select string_agg(substr('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789', 1 + floor(random() * 36)::int, 1), '')
  from generate_series(1, 8)
$$;

create function _blank(t text) returns text language sql immutable as $$
  select nullif(trim(t), '')
$$;

create function _valid_email(t text) returns boolean language sql immutable as $$
  select t ~ '^[^@\s]+@[^@\s]+\.[^@\s]+$'
$$;

create function _valid_phone(t text) returns boolean language sql immutable as $$
  select t ~ '^[0-9]{8,15}$'
$$;

-- '' → null; anything unparsable → invalid_dates.
create function _date(t text) returns date language plpgsql stable as $$
begin
  return _blank(t)::date;
exception when others then
  raise exception 'invalid_dates';
end $$;

create function _today() returns date language sql stable as $$
  select (now() at time zone 'Africa/Cairo')::date
$$;

-- ───────────── sign-in, offices, memberships ─────────────

create function my_memberships()
returns table (membership_id uuid, office_id uuid, office_name text, role text, status text,
  full_name text, invite_expires_at timestamptz)
language plpgsql stable as $$
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  return query
    select m.id, m.office_id, o.name, m.role, m.status, m.full_name, m.invite_expires_at
    from memberships m join offices o on o.id = m.office_id
    where m.user_id = auth.uid()
       or (m.user_id is null and m.status = 'invited' and lower(m.email) = _email())
    order by m.created_at;
end $$;

-- Anonymous: is this e-mail a user or on some office's team?
create function can_sign_in(p_email text) returns boolean language sql stable as $$
  select exists (select 1 from auth.users where lower(email) = lower(trim(p_email)))
      or exists (select 1 from memberships where lower(email) = lower(trim(p_email))
                 and status in ('active', 'invited'))
$$;

create function create_office(p_name text, p_owner_name text, p_governorate text default null,
  p_phone text default null) returns uuid
language plpgsql as $$
declare o uuid; m uuid;
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  if _blank(p_name) is null then raise exception 'office_name_required'; end if;
  if _blank(p_owner_name) is null then raise exception 'name_required'; end if;
  if _blank(p_phone) is not null and not _valid_phone(trim(p_phone)) then raise exception 'invalid_phone'; end if;
  insert into offices (name, governorate, join_code)
    values (trim(p_name), _blank(p_governorate), _join_code()) returning id into o;
  insert into memberships (office_id, user_id, full_name, email, phone, role, status)
    values (o, auth.uid(), trim(p_owner_name), _email(), _blank(p_phone), 'owner', 'active') returning id into m;
  perform _audit(o, m, 'office.created', jsonb_build_object('name', trim(p_name)));
  return o;
end $$;

create function update_office(p_office uuid, p_name text, p_governorate text default null) returns void
language plpgsql as $$
declare me memberships := _me(p_office, array['owner']);
begin
  if _blank(p_name) is null then raise exception 'office_name_required'; end if;
  update offices set name = trim(p_name), governorate = _blank(p_governorate) where id = p_office;
  perform _audit(p_office, me.id, 'office.updated');
end $$;

create function update_limits(p_office uuid, p_petty numeric, p_accountant numeric, p_custody numeric)
returns void language plpgsql as $$
declare me memberships := _me(p_office, array['owner']);
begin
  if p_petty is null or p_petty < 0 or p_accountant is null or p_accountant < 0
     or p_custody is null or p_custody < 0 then
    raise exception 'invalid_amount';
  end if;
  update offices set petty_auto_limit = p_petty, accountant_limit = p_accountant, custody_limit = p_custody
    where id = p_office;
  perform _audit(p_office, me.id, 'office.limits',
    jsonb_build_object('petty', p_petty, 'accountant', p_accountant, 'custody', p_custody));
end $$;

create function set_opening_balance(p_office uuid, p_amount numeric) returns void
language plpgsql as $$
declare me memberships := _me(p_office, array['owner']); o offices;
begin
  if p_amount is null or p_amount < 0 then raise exception 'invalid_amount'; end if;
  select * into o from offices where id = p_office;
  update offices set opening_balance = p_amount, opening_set_at = now() where id = p_office;
  perform _audit(p_office, me.id, 'treasury.opening', jsonb_build_object('amount',
    case when o.opening_set_at is null then to_jsonb(p_amount)
         else jsonb_build_array(o.opening_balance, p_amount) end));
end $$;

create function office_join_code(p_office uuid) returns text language plpgsql as $$
begin
  perform _me(p_office, array['owner', 'accountant']);
  return (select join_code from offices where id = p_office);
end $$;

create function regenerate_join_code(p_office uuid) returns text language plpgsql as $$
declare c text := _join_code();
begin
  perform _me(p_office, array['owner']);
  update offices set join_code = c where id = p_office;
  return c;
end $$;

-- Anonymous: which office a join code opens.
create function join_preview(p_code text) returns jsonb language plpgsql stable as $$
declare r jsonb;
begin
  select jsonb_build_object('office_name', o.name, 'governorate', o.governorate,
      'owner_name', (select full_name from memberships where office_id = o.id and role = 'owner' limit 1))
    into r from offices o where o.join_code = upper(regexp_replace(coalesce(p_code, ''), '[^A-Za-z0-9]', '', 'g'));
  if r is null then raise exception 'code_not_found'; end if;
  return r;
end $$;

-- Joins by code; an invite waiting for the caller's e-mail is taken up with its own role.
create function join_with_code(p_code text, p_full_name text, p_role text) returns uuid
language plpgsql as $$
declare o offices; m memberships; r text := lower(trim(p_role));
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  select * into o from offices where join_code = upper(regexp_replace(coalesce(p_code, ''), '[^A-Za-z0-9]', '', 'g'));
  if o.id is null then raise exception 'code_not_found'; end if;
  if _blank(p_full_name) is null then raise exception 'name_required'; end if;
  if r is null or r not in ('engineer', 'supervisor', 'accountant') then raise exception 'invalid_role'; end if;
  select * into m from memberships where office_id = o.id and user_id = auth.uid();
  if m.status = 'disabled' then raise exception 'membership_disabled'; end if;
  if m.status = 'active' then return o.id; end if;
  select * into m from memberships
    where office_id = o.id and user_id is null and status = 'invited' and lower(email) = _email()
    order by created_at limit 1;
  if m.id is not null then
    update memberships set user_id = auth.uid(), status = 'active', full_name = trim(p_full_name),
        invite_expires_at = null
      where id = m.id returning * into m;
  else
    insert into memberships (office_id, user_id, full_name, email, role, status)
      values (o.id, auth.uid(), trim(p_full_name), _email(), r, 'active') returning * into m;
  end if;
  perform _audit(o.id, m.id, 'member.joined', jsonb_build_object('role', m.role));
  return o.id;
end $$;

-- An invite addressed to the caller (by e-mail), or invite_not_found.
create function _my_invite(p_membership uuid) returns memberships language plpgsql as $$
declare m memberships;
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  select * into m from memberships where id = p_membership
    and (user_id = auth.uid() or (user_id is null and lower(email) = _email()));
  if m.id is null then raise exception 'invite_not_found'; end if;
  if m.status <> 'invited' then raise exception 'not_invited'; end if;
  if m.invite_expires_at < now() then raise exception 'invite_expired'; end if;
  return m;
end $$;

create function invite_details(p_membership uuid) returns jsonb language plpgsql as $$
declare m memberships := _my_invite(p_membership);
begin
  return jsonb_build_object('membership_id', m.id, 'full_name', m.full_name, 'role', m.role,
    'phone', m.phone, 'email', coalesce(m.email, ''), 'expires_at', m.invite_expires_at,
    'office_name', (select name from offices where id = m.office_id),
    'invited_by', (select full_name from memberships where id = m.invited_by),
    'projects', coalesce((select jsonb_agg(p.name order by p.created_at) from project_members pm
      join projects p on p.id = pm.project_id where pm.membership_id = m.id), '[]'));
end $$;

create function accept_invite(p_membership uuid) returns uuid language plpgsql as $$
declare m memberships := _my_invite(p_membership);
begin
  update memberships set user_id = auth.uid(), status = 'active', email = _email(), invite_expires_at = null
    where id = m.id;
  perform _audit(m.office_id, m.id, 'member.joined', jsonb_build_object('role', m.role));
  return m.office_id;
end $$;

create function decline_invite(p_membership uuid) returns void language plpgsql as $$
declare m memberships := _my_invite(p_membership);
begin
  -- The row goes away, so the name is kept in details.
  perform _audit(m.office_id, null, 'member.declined', jsonb_build_object('name', m.full_name));
  delete from memberships where id = m.id;
end $$;

create function invite_member(p_office uuid, p_full_name text, p_email text, p_role text,
  p_projects uuid[] default '{}', p_phone text default null) returns uuid
language plpgsql as $$
declare me memberships := _me(p_office, array['owner']); e text := lower(_blank(p_email));
  ph text := _blank(p_phone); r text := lower(trim(p_role)); new_id uuid;
begin
  if _blank(p_full_name) is null then raise exception 'name_required'; end if;
  if e is null then raise exception 'email_required'; end if;
  if not _valid_email(e) then raise exception 'invalid_email'; end if;
  if ph is not null and not _valid_phone(ph) then raise exception 'invalid_phone'; end if;
  if r is null or r not in ('accountant', 'engineer', 'supervisor') then raise exception 'invalid_role'; end if;
  if exists (select 1 from memberships where office_id = p_office and lower(email) = e) then
    raise exception 'email_taken';
  end if;
  if ph is not null and exists (select 1 from memberships where office_id = p_office and phone = ph) then
    raise exception 'phone_taken';
  end if;
  insert into memberships (office_id, full_name, email, phone, role, status, invite_expires_at, invited_by)
    values (p_office, trim(p_full_name), e, ph, r, 'invited', now() + interval '7 days', me.id)
    returning id into new_id;
  insert into project_members (project_id, membership_id)
    select p.id, new_id from projects p where p.office_id = p_office and p.id = any (coalesce(p_projects, '{}'));
  perform _audit(p_office, me.id, 'member.invited', jsonb_build_object('name', trim(p_full_name), 'role', r));
  return new_id;
end $$;

-- A membership of the caller's office, for the owner to manage.
create function _managed(p_membership uuid) returns memberships language plpgsql as $$
declare m memberships;
begin
  select * into m from memberships where id = p_membership;
  if m.id is null then raise exception 'not_found'; end if;
  perform _me(m.office_id, array['owner']);
  return m;
end $$;

create function resend_invite(p_membership uuid) returns void language plpgsql as $$
declare m memberships := _managed(p_membership);
begin
  if m.status <> 'invited' then raise exception 'not_invited'; end if;
  update memberships set invite_expires_at = now() + interval '7 days' where id = m.id;
  perform _audit(m.office_id, _me_id(m.office_id), 'member.reinvited', jsonb_build_object('name', m.full_name));
end $$;

create function _me_id(p_office uuid) returns uuid language sql stable as $$
  select id from memberships where office_id = p_office and user_id = auth.uid()
$$;

create function cancel_invite(p_membership uuid) returns void language plpgsql as $$
declare m memberships := _managed(p_membership);
begin
  if m.status <> 'invited' then raise exception 'not_invited'; end if;
  delete from memberships where id = m.id;
  perform _audit(m.office_id, _me_id(m.office_id), 'member.invite_cancelled', jsonb_build_object('name', m.full_name));
end $$;

create function set_member_active(p_membership uuid, p_active boolean) returns void language plpgsql as $$
declare m memberships := _managed(p_membership);
begin
  if m.role = 'owner' then raise exception 'cannot_change_owner'; end if;
  if m.status = 'invited' then raise exception 'not_joined'; end if;
  update memberships set status = case when p_active then 'active' else 'disabled' end where id = m.id;
  perform _audit(m.office_id, _me_id(m.office_id), case when p_active then 'member.enabled' else 'member.disabled' end,
    jsonb_build_object('name', m.full_name));
end $$;

create function set_member_role(p_membership uuid, p_role text) returns void language plpgsql as $$
declare m memberships := _managed(p_membership); r text := lower(trim(p_role));
begin
  if m.role = 'owner' then raise exception 'cannot_change_owner'; end if;
  if m.role = 'client' or r is null or r not in ('accountant', 'engineer', 'supervisor') then
    raise exception 'invalid_role';
  end if;
  update memberships set role = r where id = m.id;
end $$;

-- ───────────── projects ─────────────

-- Staff, or (with p_field) a member of the project's team.
create function _project_access(p_project uuid, p_field boolean default false) returns memberships
language plpgsql as $$
declare p projects; me memberships;
begin
  select * into p from projects where id = p_project;
  if p.id is null then raise exception 'project_not_found'; end if;
  me := _me(p.office_id);
  if me.role not in ('owner', 'accountant') and not (p_field and exists (select 1 from project_members
      where project_id = p.id and membership_id = me.id)) then
    raise exception 'not_allowed';
  end if;
  return me;
end $$;

create function create_project(p_office uuid, p_name text, p_address text, p_client_name text,
  p_client_phone text, p_client_can_view boolean, p_start text, p_expected_end text, p_contract text,
  p_percent numeric, p_fee numeric, p_low_balance_alert numeric, p_items text[], p_manager text,
  p_members uuid[], p_client_email text default '') returns uuid
language plpgsql as $$
declare me memberships := _me(p_office, array['owner', 'accountant']);
  ph text := _blank(p_client_phone); e text := lower(_blank(p_client_email));
  k text := coalesce(_blank(p_contract), 'percent'); s date := _date(p_start); f date := _date(p_expected_end);
  c clients; pid uuid;
begin
  if _blank(p_name) is null then raise exception 'project_name_required'; end if;
  if _blank(p_client_name) is null then raise exception 'client_name_required'; end if;
  if ph is not null and not _valid_phone(ph) then raise exception 'invalid_phone'; end if;
  if coalesce(p_client_can_view, false) and e is null then raise exception 'client_email_required'; end if;
  if e is not null and not _valid_email(e) then raise exception 'invalid_email'; end if;
  if e is not null and exists (select 1 from memberships where office_id = p_office
      and role <> 'client' and lower(email) = e) then
    raise exception 'client_email_is_team';
  end if;
  if ph is not null and exists (select 1 from memberships where office_id = p_office
      and role <> 'client' and phone = ph) then
    raise exception 'client_phone_is_team';
  end if;
  if k not in ('percent', 'fixed') then raise exception 'invalid_action'; end if;
  if k = 'percent' and (p_percent is null or p_percent < 0 or p_percent > 100) then raise exception 'invalid_percent'; end if;
  if k = 'fixed' and (p_fee is null or p_fee < 0) then raise exception 'invalid_fee'; end if;
  if f < s then raise exception 'invalid_dates'; end if;

  -- The same client (by e-mail, else phone) is reused across projects.
  select * into c from clients where office_id = p_office
    and ((e is not null and lower(email) = e) or (e is null and ph is not null and phone = ph))
    order by created_at limit 1;
  if c.id is null then
    insert into clients (office_id, full_name, phone, email)
      values (p_office, trim(p_client_name), ph, e) returning * into c;
  end if;
  if p_client_can_view and c.membership_id is null then
    insert into memberships (office_id, full_name, email, phone, role, status, invited_by)
      values (p_office, c.full_name, e, ph, 'client', 'invited', me.id)
      returning id into c.membership_id;
    update clients set membership_id = c.membership_id where id = c.id;
  end if;

  insert into projects (office_id, client_id, name, address, contract, supervision_percent, supervision_fee,
      low_balance_alert, client_can_view, start_date, expected_end)
    values (p_office, c.id, trim(p_name), _blank(p_address), k,
      case when k = 'percent' then p_percent end, case when k = 'fixed' then p_fee end,
      p_low_balance_alert, coalesce(p_client_can_view, false), s, f)
    returning id into pid;
  insert into project_items (project_id, name, position)
    select pid, trim(n), row_number() over (order by i)
    from unnest(coalesce(p_items, '{}')) with ordinality as t(n, i) where _blank(n) is not null;
  perform _set_team(pid, p_office, _blank(p_manager)::uuid, p_members);
  perform _audit(p_office, me.id, 'project.created', jsonb_build_object('name', trim(p_name)));
  return pid;
end $$;

-- Replaces a project's team with office members (not clients); the manager first.
create function _set_team(p_project uuid, p_office uuid, p_manager uuid, p_members uuid[]) returns void
language sql as $$
  delete from project_members where project_id = p_project;
  insert into project_members (project_id, membership_id, is_manager)
    select p_project, m.id, m.id = p_manager from memberships m
    where m.office_id = p_office and m.role <> 'client'
      and (m.id = p_manager or m.id = any (coalesce(p_members, '{}')));
$$;

create function set_project_team(p_project uuid, p_manager text, p_members uuid[]) returns void
language plpgsql as $$
declare me memberships := _project_access(p_project); p projects;
begin
  select * into p from projects where id = p_project;
  perform _set_team(p.id, p.office_id, _blank(p_manager)::uuid, p_members);
  perform _audit(p.office_id, me.id, 'project.team', jsonb_build_object('name', p.name));
end $$;

create function add_project_item(p_project uuid, p_name text) returns uuid language plpgsql as $$
declare me memberships := _project_access(p_project, true); p projects; new_id uuid;
begin
  if _blank(p_name) is null then raise exception 'item_name_required'; end if;
  select * into p from projects where projects.id = p_project;
  insert into project_items (project_id, name, position)
    values (p.id, trim(p_name), (select coalesce(max(position), 0) + 1 from project_items where project_id = p.id))
    returning id into new_id;
  perform _audit(p.office_id, me.id, 'item.added', jsonb_build_object('item', trim(p_name), 'project', p.name));
  return new_id;
end $$;

create function set_item_done(p_item uuid, p_done boolean) returns void language plpgsql as $$
declare i project_items; p projects; me memberships;
begin
  select * into i from project_items where id = p_item;
  if i.id is null then raise exception 'item_not_found'; end if;
  me := _project_access(i.project_id, true);
  select * into p from projects where id = i.project_id;
  update project_items set done_at = case when p_done then coalesce(done_at, now()) end where id = i.id;
  perform _audit(p.office_id, me.id, case when p_done then 'item.done' else 'item.reopened' end,
    jsonb_build_object('item', i.name, 'project', p.name));
end $$;

create function record_client_payment(p_project uuid, p_amount numeric, p_method text, p_paid_on text,
  p_note text default null) returns uuid
language plpgsql as $$
declare me memberships := _project_access(p_project); p projects; new_id uuid;
begin
  if p_amount is null or p_amount <= 0 then raise exception 'invalid_amount'; end if;
  select * into p from projects where projects.id = p_project;
  insert into client_payments (office_id, project_id, recorded_by, amount, method, paid_on, note)
    values (p.office_id, p.id, me.id, p_amount, coalesce(_blank(p_method), 'cash'),
      coalesce(_date(p_paid_on), _today()), _blank(p_note))
    returning id into new_id;
  perform _audit(p.office_id, me.id, 'payment.recorded', jsonb_build_object('amount', p_amount, 'project', p.name));
  return new_id;
end $$;

create function add_worker(p_office uuid, p_full_name text, p_trade text default null, p_phone text default null)
returns uuid language plpgsql as $$
declare me memberships := _me(p_office, array['owner', 'accountant', 'engineer', 'supervisor']); new_id uuid;
begin
  if _blank(p_full_name) is null then raise exception 'name_required'; end if;
  insert into workers (office_id, full_name, trade, phone)
    values (p_office, trim(p_full_name), _blank(p_trade), _blank(p_phone)) returning id into new_id;
  perform _audit(p_office, me.id, 'worker.added', jsonb_build_object('name', trim(p_full_name)));
  return new_id;
end $$;

-- ───────────── custody ─────────────

-- Above custody_limit a grant waits for the owner (unless the owner gives it).
create function give_custody(p_office uuid, p_member uuid, p_amount numeric, p_method text,
  p_purpose text default null) returns jsonb
language plpgsql as $$
declare me memberships := _me(p_office, array['owner', 'accountant']); m memberships; o offices; g custody_grants;
begin
  if p_amount is null or p_amount <= 0 then raise exception 'invalid_amount'; end if;
  if p_member = me.id then raise exception 'cannot_give_self'; end if;
  select * into m from memberships where id = p_member and office_id = p_office;
  if m.id is null or m.role not in ('accountant', 'engineer', 'supervisor') then raise exception 'invalid_recipient'; end if;
  if m.status <> 'active' then raise exception 'recipient_not_active'; end if;
  select * into o from offices where id = p_office;
  insert into custody_grants (office_id, membership_id, given_by, amount, method, purpose, status)
    values (p_office, m.id, me.id, p_amount, coalesce(_blank(p_method), 'cash'), _blank(p_purpose),
      case when me.role <> 'owner' and p_amount > o.custody_limit then 'awaiting_approval' else 'awaiting_confirm' end)
    returning * into g;
  perform _audit(p_office, me.id, 'custody.given', jsonb_build_object('amount', p_amount, 'to', m.full_name));
  return jsonb_build_object('id', g.id, 'status', g.status);
end $$;

create function confirm_custody(p_grant uuid, p_received boolean, p_note text default null) returns void
language plpgsql as $$
declare g custody_grants; me memberships;
begin
  select * into g from custody_grants where id = p_grant;
  if g.id is null then raise exception 'not_found'; end if;
  me := _me(g.office_id);
  if me.id <> g.membership_id then raise exception 'not_allowed'; end if;
  if g.status <> 'awaiting_confirm' then raise exception 'wrong_status'; end if;
  if not p_received and _blank(p_note) is null then raise exception 'note_required'; end if;
  update custody_grants set status = case when p_received then 'confirmed' else 'disputed' end,
      confirmed_at = case when p_received then now() end, response_note = _blank(p_note)
    where id = g.id;
  perform _audit(g.office_id, me.id, case when p_received then 'custody.confirmed' else 'custody.disputed' end,
    jsonb_build_object('amount', g.amount));
end $$;

create function decide_custody(p_grant uuid, p_approve boolean, p_note text default null) returns void
language plpgsql as $$
declare g custody_grants; me memberships;
begin
  select * into g from custody_grants where id = p_grant;
  if g.id is null then raise exception 'not_found'; end if;
  me := _me(g.office_id, array['owner']);
  if g.status <> 'awaiting_approval' then raise exception 'wrong_status'; end if;
  update custody_grants set status = case when p_approve then 'awaiting_confirm' else 'cancelled' end,
      response_note = coalesce(_blank(p_note), response_note)
    where id = g.id;
  perform _audit(g.office_id, me.id, case when p_approve then 'custody.approved' else 'custody.refused' end,
    jsonb_build_object('amount', g.amount));
end $$;

create function cancel_custody(p_grant uuid) returns void language plpgsql as $$
declare g custody_grants; me memberships;
begin
  select * into g from custody_grants where id = p_grant;
  if g.id is null then raise exception 'not_found'; end if;
  me := _me(g.office_id, array['owner', 'accountant']);
  if g.status not in ('awaiting_approval', 'awaiting_confirm', 'disputed') then raise exception 'wrong_status'; end if;
  update custody_grants set status = 'cancelled' where id = g.id;
  perform _audit(g.office_id, me.id, 'custody.cancelled', jsonb_build_object('amount', g.amount));
end $$;

create function record_custody_return(p_office uuid, p_member uuid, p_amount numeric, p_method text,
  p_note text default null) returns uuid
language plpgsql as $$
declare me memberships := _me(p_office, array['owner', 'accountant']); m memberships; new_id uuid;
begin
  if p_amount is null or p_amount <= 0 then raise exception 'invalid_amount'; end if;
  select * into m from memberships where memberships.id = p_member and office_id = p_office;
  if m.id is null then raise exception 'invalid_recipient'; end if;
  insert into custody_returns (office_id, membership_id, received_by, amount, method, note)
    values (p_office, m.id, me.id, p_amount, coalesce(_blank(p_method), 'cash'), _blank(p_note))
    returning id into new_id;
  perform _audit(p_office, me.id, 'custody.returned', jsonb_build_object('amount', p_amount, 'from', m.full_name));
  return new_id;
end $$;

-- ───────────── expenses ─────────────

-- Checks an expense's fields for a spender; returns the project id.
create function _expense_check(me memberships, p_project text, p_item text, p_kind text, p_description text,
  p_amount numeric, p_worker text) returns uuid
language plpgsql as $$
declare p projects;
begin
  if p_kind is null or p_kind not in ('wages', 'materials', 'petty') then raise exception 'kind_required'; end if;
  if _blank(p_description) is null then raise exception 'description_required'; end if;
  if p_amount is null or p_amount <= 0 then raise exception 'invalid_amount'; end if;
  select * into p from projects where id::text = _blank(p_project) and office_id = me.office_id;
  if p.id is null then raise exception 'project_not_found'; end if;
  if p.status <> 'active' then raise exception 'project_closed'; end if;
  if me.role not in ('owner', 'accountant')
     and not exists (select 1 from project_members where project_id = p.id and membership_id = me.id) then
    raise exception 'not_on_project';
  end if;
  if _blank(p_item) is not null and not exists (select 1 from project_items
      where id::text = _blank(p_item) and project_id = p.id) then
    raise exception 'item_not_found';
  end if;
  if p_kind = 'wages' and _blank(p_worker) is null then raise exception 'worker_required'; end if;
  if _blank(p_worker) is not null and not exists (select 1 from workers
      where id::text = _blank(p_worker) and office_id = me.office_id) then
    raise exception 'worker_not_found';
  end if;
  return p.id;
end $$;

-- Routes a submitted expense and writes its audit row: petty under the limit is accepted at once
-- (not on a resubmit after rejection); the owner's direct spending is accepted, the accountant's
-- too up to accountant_limit (above it, it goes to the owner); field spending waits for review.
create function _expense_route(p_id uuid, p_resubmit boolean) returns jsonb language plpgsql as $$
declare e expenses; o offices; sp memberships; st text; act text;
begin
  select * into e from expenses where id = p_id;
  select * into o from offices where id = e.office_id;
  select * into sp from memberships where id = e.spender_id;
  if not p_resubmit and e.kind = 'petty' and e.amount <= o.petty_auto_limit then
    st := 'accepted'; act := 'expense.auto_accepted';
  elsif sp.role = 'owner' or (sp.role = 'accountant' and e.amount <= o.accountant_limit) then
    st := 'accepted'; act := 'expense.direct';
  elsif sp.role = 'accountant' then
    st := 'escalated'; act := 'expense.direct';
  else
    st := 'pending'; act := 'expense.submitted';
  end if;
  update expenses set status = st, auto_accepted = act = 'expense.auto_accepted', submitted_at = now(),
      reviewed_at = case when st = 'accepted' then now() end, reviewed_by = null,
      forwarded_at = case when st = 'escalated' then now() end,
      forwarded_by = case when st = 'escalated' then sp.id end, forward_note = null,
      reject_reason = null, reject_note = null
    where id = p_id;
  perform _audit(e.office_id, sp.id, case when p_resubmit then 'expense.resubmitted' else act end,
    jsonb_build_object('amount', e.amount, 'description', e.description));
  return jsonb_build_object('id', e.id, 'status', st, 'auto_accepted', act = 'expense.auto_accepted');
end $$;

-- Over what a custody spender still holds, the overage mode (free text) must be given.
create function _overage_check(me memberships, p_amount numeric, p_overage_mode text) returns void
language plpgsql as $$
begin
  if me.role not in ('owner', 'accountant') and _blank(p_overage_mode) is null
     and p_amount > coalesce((select remaining from member_custody where membership_id = me.id), 0) then
    raise exception 'overage_mode_required';
  end if;
end $$;

create function submit_expense(p_office uuid, p_project text, p_item text, p_kind text, p_description text,
  p_amount numeric, p_worker text default null, p_vendor text default null, p_spent_on text default null,
  p_receipt_path text default null, p_note text default null, p_overage_mode text default null,
  p_draft boolean default false) returns jsonb
language plpgsql as $$
declare me memberships := _me(p_office, array['owner', 'accountant', 'engineer', 'supervisor']);
  pid uuid := _expense_check(me, p_project, p_item, p_kind, p_description, p_amount, p_worker); new_id uuid;
begin
  if not coalesce(p_draft, false) then perform _overage_check(me, p_amount, p_overage_mode); end if;
  insert into expenses (office_id, project_id, item_id, kind, source, spender_id, worker_id, vendor, description,
      amount, spent_on, receipt_path, note, overage_mode, status)
    values (p_office, pid, _blank(p_item)::uuid, p_kind,
      case when me.role in ('owner', 'accountant') then 'direct' else 'custody' end, me.id,
      _blank(p_worker)::uuid, _blank(p_vendor), trim(p_description), p_amount,
      coalesce(_date(p_spent_on), _today()), _blank(p_receipt_path), _blank(p_note), _blank(p_overage_mode), 'draft')
    returning id into new_id;
  if coalesce(p_draft, false) then
    perform _audit(p_office, me.id, 'expense.drafted', jsonb_build_object('amount', p_amount));
    return jsonb_build_object('id', new_id, 'status', 'draft', 'auto_accepted', false);
  end if;
  return _expense_route(new_id, false);
end $$;

-- The spender edits a draft or a rejected expense and sends it again.
create function resubmit_expense(p_expense uuid, p_project text, p_item text, p_kind text, p_description text,
  p_amount numeric, p_worker text default null, p_vendor text default null, p_spent_on text default null,
  p_receipt_path text default null, p_note text default null, p_overage_mode text default null) returns jsonb
language plpgsql as $$
declare e expenses; me memberships; pid uuid;
begin
  select * into e from expenses where id = p_expense;
  if e.id is null then raise exception 'not_found'; end if;
  me := _me(e.office_id);
  if me.id <> e.spender_id then raise exception 'not_found'; end if;
  if e.status not in ('draft', 'rejected') then raise exception 'wrong_status'; end if;
  pid := _expense_check(me, p_project, p_item, p_kind, p_description, p_amount, p_worker);
  perform _overage_check(me, p_amount, p_overage_mode);
  update expenses set project_id = pid, item_id = _blank(p_item)::uuid, kind = p_kind,
      worker_id = _blank(p_worker)::uuid, vendor = _blank(p_vendor), description = trim(p_description),
      amount = p_amount, spent_on = coalesce(_date(p_spent_on), spent_on),
      receipt_path = coalesce(_blank(p_receipt_path), receipt_path), note = _blank(p_note),
      overage_mode = _blank(p_overage_mode)
    where id = e.id;
  return _expense_route(e.id, e.status = 'rejected');
end $$;

create function delete_draft(p_expense uuid) returns void language plpgsql as $$
declare e expenses;
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  select * into e from expenses where id = p_expense
    and spender_id in (select id from memberships where user_id = auth.uid());
  if e.id is null then raise exception 'not_found'; end if;
  if e.status <> 'draft' then raise exception 'wrong_status'; end if;
  delete from expenses where id = e.id;
end $$;

-- accept / forward (accountant → owner) / reject / return (owner → accountant).
-- accept and forward may correct the project, item and kind.
create function review_expense(p_expense uuid, p_action text, p_reason text default null, p_note text default null,
  p_project text default null, p_item text default null, p_kind text default null) returns void
language plpgsql as $$
declare e expenses; o offices; me memberships; pid uuid; act text;
begin
  select * into e from expenses where id = p_expense;
  if e.id is null then raise exception 'not_found'; end if;
  me := _me(e.office_id, array['owner', 'accountant']);
  if p_action is null or p_action not in ('accept', 'forward', 'reject', 'return') then
    raise exception 'invalid_action';
  end if;
  if e.spender_id = me.id then raise exception 'cannot_review_own'; end if;
  select * into o from offices where id = e.office_id;
  if e.status not in ('pending', 'escalated') then raise exception 'wrong_status'; end if;
  if me.role = 'accountant' and e.status = 'escalated' then raise exception 'waiting_for_owner'; end if;

  if p_action in ('accept', 'forward') then
    pid := coalesce(_blank(p_project)::uuid, e.project_id);
    if not exists (select 1 from projects where id = pid and office_id = e.office_id) then
      raise exception 'project_not_found';
    end if;
    if _blank(p_project) is not null or _blank(p_item) is not null then e.item_id := _blank(p_item)::uuid; end if;
    if e.item_id is not null and not exists (select 1 from project_items where id = e.item_id and project_id = pid) then
      raise exception 'item_not_found';
    end if;
    if _blank(p_kind) is not null and p_kind not in ('wages', 'materials', 'petty') then raise exception 'kind_required'; end if;
    update expenses set project_id = pid, item_id = e.item_id, kind = coalesce(_blank(p_kind), kind) where id = e.id;
  end if;

  if p_action = 'accept' then
    if me.role = 'accountant' and e.amount > o.accountant_limit then raise exception 'over_accountant_limit'; end if;
    update expenses set status = 'accepted', reviewed_by = me.id, reviewed_at = now() where id = e.id;
    act := 'expense.accepted';
  elsif p_action = 'forward' then
    if me.role <> 'accountant' then raise exception 'not_allowed'; end if;
    update expenses set status = 'escalated', forwarded_by = me.id, forwarded_at = now(), forward_note = _blank(p_note)
      where id = e.id;
    act := 'expense.forwarded';
  elsif p_action = 'reject' then
    if _blank(p_reason) is null then raise exception 'reason_required'; end if;
    update expenses set status = 'rejected', reject_reason = trim(p_reason), reject_note = _blank(p_note),
        reviewed_by = me.id, reviewed_at = now()
      where id = e.id;
    act := 'expense.rejected';
  else
    if me.role <> 'owner' then raise exception 'not_allowed'; end if;
    if e.status <> 'escalated' then raise exception 'wrong_status'; end if;
    update expenses set status = 'pending' where id = e.id;
    act := 'expense.returned';
  end if;
  perform _audit(e.office_id, me.id, act, jsonb_build_object('amount', e.amount, 'description', e.description));
end $$;

create function accept_expenses(p_expenses uuid[]) returns integer language plpgsql as $$
declare x uuid; n integer := 0;
begin
  foreach x in array coalesce(p_expenses, '{}') loop
    perform review_expense(x, 'accept');
    n := n + 1;
  end loop;
  return n;
end $$;

-- ───────────── account deletion (the delete-account edge function) ─────────────

create function account_deletion_preview() returns jsonb language plpgsql stable as $$
begin
  if auth.uid() is null then raise exception 'not_signed_in'; end if;
  return jsonb_build_object(
    'owned', coalesce((select jsonb_agg(jsonb_build_object('id', o.id, 'name', o.name,
        'members', (select count(*)::int from memberships x where x.office_id = o.id and x.id <> m.id),
        'projects', (select count(*)::int from projects p where p.office_id = o.id)) order by o.created_at)
      from memberships m join offices o on o.id = m.office_id
      where m.user_id = auth.uid() and m.role = 'owner'), '[]'),
    'member_of', (select count(*)::int from memberships
      where user_id = auth.uid() and role <> 'owner' and status <> 'invited'));
end $$;

-- Deletes the offices the caller owns (with their data), the caller's memberships (a membership
-- that other records point to is kept, detached and disabled) and the auth user.
create function delete_account() returns void language plpgsql as $$
declare uid uuid := auth.uid(); em text := _email(); r record;
begin
  if uid is null then raise exception 'not_signed_in'; end if;
  delete from offices where id in (select office_id from memberships where user_id = uid and role = 'owner');
  for r in select id from memberships where user_id = uid
      or (user_id is null and status = 'invited' and lower(email) = em) loop
    begin
      delete from memberships where id = r.id;
    exception when foreign_key_violation then
      update memberships set user_id = null, email = null, phone = null, status = 'disabled' where id = r.id;
    end;
  end loop;
  delete from auth.users where id = uid;
end $$;
